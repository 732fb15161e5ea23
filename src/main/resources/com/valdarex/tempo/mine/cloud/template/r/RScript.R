# R script node, run by RLangScriptCmd as
#   Rscript <this file> <work dir> <number of in ports> <in port> ...
# In port p's rows come from <work dir>/p.indata (fields separated by \001, the column names on the
# first line). The node's code sees inList[["p"]], the data frame of in port p (NULL without data);
# it puts data frames in outList[["p"]] (or setOutPort("p", df)) for the out ports and a text in
# insight (or setInsight(text)) for the node's insight. Each out port is written to p.outdata, the
# columns of all of them to output.meta.
args <- commandArgs(trailingOnly = TRUE)
workDir <- args[1]
inPorts <- if (length(args) > 2) args[3:(2 + as.integer(args[2]))] else character(0)

readPort <- function(port) {
  file <- file.path(workDir, paste0(port, ".indata"))
  if (!file.exists(file)) return(NULL)
  read.table(file, header = TRUE, sep = "\001", quote = "", comment.char = "", na.strings = c("null", ""),
             stringsAsFactors = FALSE, check.names = FALSE, fileEncoding = "UTF-8")
}

inList <- list()
for (port in inPorts) inList[port] <- list(readPort(port))
outList <- list()
insight <- NULL
setOutPort <- function(port, value) outList[[port]] <<- value
setInsight <- function(text) insight <<- text

@source

jsonText <- function(s) paste0("\"", gsub("\"", "\\\\\"", gsub("\\\\", "\\\\\\\\", s)), "\"")
columnType <- function(x) {
  if (is.integer(x)) "INT"
  else if (is.numeric(x)) "DOUBLE"
  else if (inherits(x, "POSIXt") || inherits(x, "Date")) "TIMESTAMP"
  else "STRING"
}
metas <- character(0)
for (port in names(outList)) {
  df <- as.data.frame(outList[[port]], stringsAsFactors = FALSE, check.names = FALSE)
  types <- vapply(df, columnType, "")
  for (name in names(df)) {
    if (inherits(df[[name]], "POSIXt")) df[[name]] <- format(df[[name]], "%Y-%m-%d %H:%M:%S")
    else if (inherits(df[[name]], "Date")) df[[name]] <- format(df[[name]], "%Y-%m-%d")
    else if (is.factor(df[[name]])) df[[name]] <- as.character(df[[name]])
  }
  write.table(df, file.path(workDir, paste0(port, ".outdata")), sep = "\001", quote = FALSE, row.names = FALSE,
              col.names = TRUE, na = "", fileEncoding = "UTF-8")
  columns <- vapply(seq_along(df), function(i) paste0(jsonText(names(df)[i]), ":{\"name\":", jsonText(names(df)[i]),
    ",\"label\":", jsonText(names(df)[i]), ",\"type\":\"", types[[i]], "\",\"role\":\"regular\",\"index\":", i - 1, "}"), "")
  metas <- c(metas, paste0(jsonText(port), ":{\"attributes\":{", paste(columns, collapse = ","), "}}"))
}
writeLines(paste0("{", paste(metas, collapse = ","), "}"), file.path(workDir, "output.meta"), useBytes = TRUE)
if (!is.null(insight)) writeLines(as.character(insight), file.path(workDir, "insight.data"), useBytes = TRUE)
