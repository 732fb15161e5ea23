#!/bin/sh
# Stand-in for the TensorFlow-on-YARN submit script (tf_submit.sh) that the TensorFlow node
# (TensorflowUtils.submitTask, operator TensorFlowBehavior) runs as
#   /bin/sh tf_submit.sh -n <nodes> -e <executor memory> -y <node's .py> -s <code dir> -d <input data dir>
#     -h <spark home> -j <python libs> -q <queue> -w <iterations> -b <batch size> -c <columns> -t <steps>
#     -u <ps nodes> -r <tensorboard dir> -o train|inference -m <model dir> [-p <prediction dir>]
# There is no YARN cluster here: the node's script runs once on this machine with python3 (it needs
# TensorFlow installed for python3), with the job's settings as options:
#   python3 <node's .py> --mode train|inference --data <input data dir> --columns <columns>
#     --model <model dir> --prediction <prediction dir> --tensorboard <tensorboard dir>
#     --steps <steps> --batch_size <batch size> --epochs <iterations>
# The input data dir holds the rows as tab-separated text part files (no header, the columns in that
# order); in inference mode the script writes "(label,prediction)" lines as text files into the
# prediction dir. Cluster settings (-n -e -s -h -j -q -u) have no meaning here.
set -e
MODE=train; PY=; DATA=; COLUMNS=; MODEL=; PREDICTION=; BOARD=; STEPS=; BATCH=; EPOCHS=
while getopts "n:e:y:s:d:h:j:q:w:b:c:t:u:r:o:m:p:" opt; do
  case "$opt" in
    y) PY=$OPTARG ;; d) DATA=$OPTARG ;; c) COLUMNS=$OPTARG ;; m) MODEL=$OPTARG ;; p) PREDICTION=$OPTARG ;;
    r) BOARD=$OPTARG ;; t) STEPS=$OPTARG ;; b) BATCH=$OPTARG ;; w) EPOCHS=$OPTARG ;; o) MODE=$OPTARG ;;
    *) ;;
  esac
done
strip() { echo "$1" | sed 's#^file://##; s#^hdfs://[^/]*##'; }
echo "Submitted application local-$$"
exec python3 "$(strip "$PY")" --mode "$MODE" --data "$(strip "$DATA")" --columns "$COLUMNS" \
  --model "$(strip "$MODEL")" --prediction "$(strip "$PREDICTION")" --tensorboard "$(strip "$BOARD")" \
  --steps "$STEPS" --batch_size "$BATCH" --epochs "$EPOCHS"
