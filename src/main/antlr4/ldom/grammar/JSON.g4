grammar JSON;

main     : value EOF ;
object   : '{' members? '}' ;
members  : pair (',' pair)* ;
pair     : STRING ':' value ;
array    : '[' elements? ']' ;
elements : value (',' value)* ;
value    : STRING | NUMBER | object | array | 'true' | 'false' | 'null' ;

STRING   : '"' (ESCAPE | ~["\\\u0000-\u001F])* '"' ;
NUMBER   : '-'? ('0' | [1-9] [0-9]*) ('.' [0-9]+)? ([eE] [+-]? [0-9]+)? ;
WS       : [ \t\r\n]+ -> skip ;

fragment ESCAPE : '\\' (["\\/bfnrt] | 'u' HEX HEX HEX HEX) ;
fragment HEX    : [0-9a-fA-F] ;
