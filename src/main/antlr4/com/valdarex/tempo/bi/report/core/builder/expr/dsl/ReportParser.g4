/*
 * The expression language of report cells (bi.report.core.builder.expr):
 *   sum(TsalesT.amount)                   a function of a data set column (a data set's name is wrapped in T...T)
 *   TsalesT.amount{region == $A1}          the column's values whose rows match the condition ($A1: the value of cell A1)
 *   B2 / sum(B2)                            cells by name; B2[A2:-1] is B2 one place before, as A2 expands
 *   if(&A2 == 1){ return B2; }else{ B2 + C2[A2:-1] }     &A2: the position of A2 in its expansion, from 1
 * with + - * / %, comparisons, and/or, not, numbers, 'text' and "text".
 */
grammar ReportParser;

expression : statement EOF ;

statement
    : IF '(' expr ')' block (ELSE (block | statement))?   # ifStatement
    | expr                                                 # exprStatement
    ;

block : '{' RETURN? expr ';'? '}' ;

expr
    : '(' expr ')'                                         # parens
    | op=('-' | '!' | NOT) expr                            # unary
    | expr op=('*' | '/' | '%') expr                       # binary
    | expr op=('+' | '-') expr                             # binary
    | expr op=('==' | '!=' | '>' | '>=' | '<' | '<=') expr # binary
    | expr op=('&&' | AND) expr                            # binary
    | expr op=('||' | OR) expr                             # binary
    | ID '(' (expr (',' expr)*)? ')'                       # call
    | dataset=ID '.' property=ID condition?                # datasetRef
    | ID offset? condition?                                # cellRef
    | '$' ID                                               # cellValue
    | '&' ID                                               # cellPosition
    | NUMBER                                               # number
    | STRING                                               # string
    | (TRUE | FALSE)                                       # bool
    | NULL                                                 # null
    ;

offset : '[' ID ':' sign=('+' | '-')? NUMBER ']' ;

condition : '{' expr '}' ;

IF : 'if' ;
ELSE : 'else' ;
RETURN : 'return' ;
AND : 'and' ;
OR : 'or' ;
NOT : 'not' ;
TRUE : 'true' ;
FALSE : 'false' ;
NULL : 'null' ;
NUMBER : [0-9]+ ('.' [0-9]+)? ;
STRING : '\'' ( ~'\'' | '\'\'' )* '\'' | '"' ( ~'"' | '\\"' )* '"' ;
ID : [a-zA-Z_\u4e00-\u9fa5] [a-zA-Z_0-9\u4e00-\u9fa5]* ;
WS : [ \t\r\n]+ -> skip ;
