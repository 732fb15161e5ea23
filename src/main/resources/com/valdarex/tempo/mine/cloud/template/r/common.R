# Definitions for the R node's code run in an R session (Rserve or JRI): the Java side assigns
# inList (the in ports' data frames, by port name) first, then runs the node's code as a function,
# which puts data frames for the out ports with setOutPort("p", df) (or outList[["p"]] <<- df) and
# the node's insight with setInsight(text).
outList <- list()
insight <- ""
setOutPort <- function(port, value) outList[[port]] <<- value
setInsight <- function(text) insight <<- text
