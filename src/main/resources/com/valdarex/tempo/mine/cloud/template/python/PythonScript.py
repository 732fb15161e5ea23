# -*- coding: utf-8 -*-
# Python script node, run by PythonLangScript as
#   python <this file> <work dir> <number of in ports> <in port> ...
# In port p's rows come from <work dir>/p.indata (fields separated by \x01, the column names on the
# first line) and its column types from p.inmeta (the Spark schema as JSON). The node's code sees
#   inputs['p']   the rows of in port p: a list of dicts (column name -> value), None without data
#   outputs['p']  set to a list of dicts to put those rows on out port p
#   insight       set (global insight) to a text shown as the node's insight
# Each out port is written to p.outdata, the columns of all of them to output.meta.
import datetime
import json
import os
import sys

DELIMITER = '\x01'
INT_RANGE = (-2 ** 31, 2 ** 31 - 1)

insight = None


def convert(value, spark_type):
    if value is None or value == 'null':
        return None
    if spark_type in ('integer', 'long', 'short', 'byte'):
        return int(value)
    if spark_type in ('double', 'float') or (spark_type or '').startswith('decimal'):
        return float(value)
    if spark_type == 'boolean':
        return value == 'true'
    if spark_type == 'timestamp':
        return datetime.datetime.strptime(value.split('.')[0], '%Y-%m-%d %H:%M:%S')
    if spark_type == 'date':
        return datetime.datetime.strptime(value, '%Y-%m-%d')
    return value


def read_port(work_dir, port):
    data_file = os.path.join(work_dir, port + '.indata')
    meta_file = os.path.join(work_dir, port + '.inmeta')
    if not os.path.exists(data_file):
        return None
    types = {}
    if os.path.exists(meta_file):
        with open(meta_file, encoding='utf-8') as f:
            for field in json.load(f)['fields']:
                types[field['name']] = field['type'] if isinstance(field['type'], str) else None
    rows = []
    with open(data_file, encoding='utf-8') as f:
        header = f.readline().rstrip('\n').split(DELIMITER)
        for line in f:
            values = line.rstrip('\n').split(DELIMITER)
            rows.append(dict((name, convert(values[i] if i < len(values) else None, types.get(name)))
                             for i, name in enumerate(header)))
    return rows


def column_type(values):
    values = [v for v in values if v is not None]
    if not values or any(isinstance(v, bool) for v in values):
        return 'STRING'
    if all(isinstance(v, int) for v in values):
        return 'INT' if all(INT_RANGE[0] <= v <= INT_RANGE[1] for v in values) else 'LONG'
    if all(isinstance(v, (int, float)) for v in values):
        return 'DOUBLE'
    if all(isinstance(v, (datetime.datetime, datetime.date)) for v in values):
        return 'TIMESTAMP'
    return 'STRING'


def text(value):
    if value is None:
        return ''
    if isinstance(value, bool):
        return 'true' if value else 'false'
    if isinstance(value, datetime.datetime):
        return value.strftime('%Y-%m-%d %H:%M:%S')
    if isinstance(value, datetime.date):
        return value.strftime('%Y-%m-%d')
    return str(value).replace(DELIMITER, ' ').replace('\n', ' ')


def write_port(work_dir, port, rows):
    columns = []
    for row in rows:
        for name in row:
            if name not in columns:
                columns.append(name)
    with open(os.path.join(work_dir, port + '.outdata'), 'w', encoding='utf-8') as f:
        f.write(DELIMITER.join(columns) + '\n')
        for row in rows:
            f.write(DELIMITER.join(text(row.get(name)) for name in columns) + '\n')
    attributes = {}
    for index, name in enumerate(columns):
        attributes[name] = {'name': name, 'label': name, 'role': 'regular', 'index': index,
                            'type': column_type([row.get(name) for row in rows])}
    return {'attributes': attributes}


def script(inputs, outputs):
    global insight
    # the node's code (@source@)


if __name__ == '__main__':
    work_dir = sys.argv[1]
    in_ports = sys.argv[3:3 + int(sys.argv[2])]
    inputs = dict((port, read_port(work_dir, port)) for port in in_ports)
    outputs = {}
    script(inputs, outputs)
    metas = {}
    for port, rows in outputs.items():
        if rows is not None:
            metas[port] = write_port(work_dir, port, list(rows))
    with open(os.path.join(work_dir, 'output.meta'), 'w', encoding='utf-8') as f:
        json.dump(metas, f)
    if insight is not None:
        with open(os.path.join(work_dir, 'insight.data'), 'w', encoding='utf-8') as f:
            f.write(str(insight))
