grammar HAPL;

// The evaluators switch on the rule index: keep the parser rules in this order.

main returns [int production = 0, String content = "", String constraintType = ""]
    : expr EOF
    ;

locationPath returns [int production = 0, String content = "", String constraintType = ""]
    : absoluteLocationPath {$production = 1;}
    | relativeLocationPath {$production = 2;}
    ;

absoluteLocationPath returns [int production = 0, String content = "", String constraintType = ""]
    : '/' relativeLocationPath  {$production = 1;}
    | '//' relativeLocationPath {$production = 2;}
    ;

relativeLocationPath returns [int production = 0, String content = "", String constraintType = ""]
    : step nextStep* {$production = 1; $content = $step.content; $constraintType = $step.constraintType;}
    | '@' qName      {$production = 2; $content = $qName.text; $constraintType = "attribute";}
    ;

step returns [int production = 0, String content = "", String constraintType = ""]
    : nodeTest predicate*            {$production = 1; $content = $nodeTest.content; $constraintType = $nodeTest.constraintType;}
    | '.' '[' Literal ']' predicate* {$production = 2; $content = $Literal.text.substring(1, $Literal.text.length() - 1); $constraintType = "literal";}
    | predicate+                     {$production = 3; $constraintType = "predicate";}
    ;

nextStep returns [int production = 0, String content = "", String constraintType = ""]
    : '/' step      {$production = 1; $content = $step.content; $constraintType = $step.constraintType;}
    | '/' '@' qName {$production = 2; $content = $qName.text; $constraintType = "attribute";}
    | '//' step     {$production = 3; $content = $step.content; $constraintType = $step.constraintType;}
    ;

nodeTest returns [int production = 0, String content = "", String constraintType = ""]
    : nameTest {$production = 1; $content = $nameTest.content; $constraintType = $nameTest.constraintType;}
    | TextTest {$production = 2; $content = "text()"; $constraintType = "text";}
    ;

nameTest returns [int production = 0, String content = "", String constraintType = ""]
    : '*'            {$production = 1; $content = "*"; $constraintType = "wildcard";}
    | NCName ':' '*' {$production = 2; $content = $text; $constraintType = "prefix";}
    | qName          {$production = 3; $content = $qName.text; $constraintType = "name";}
    ;

qName returns [int production = 0, String content = "", String constraintType = ""]
    : NCName (':' NCName)?
    ;

functionName returns [int production = 0, String content = "", String constraintType = ""]
    : qName
    ;

predicate returns [int production = 0, String content = "", String constraintType = ""]
    : '[' expr ']'
    ;

expr returns [int production = 0, String content = "", String constraintType = ""]
    : orExpr
    ;

primaryExpr returns [int production = 0, String content = "", String constraintType = ""]
    : '(' expr ')' {$production = 1;}
    | Literal      {$production = 2; $content = $Literal.text.substring(1, $Literal.text.length() - 1);}
    | Number       {$production = 3; $content = $Number.text;}
    | functionCall {$production = 4;}
    ;

functionCall returns [int production = 0, String content = "", String constraintType = ""]
    : functionName '(' (expr (',' expr)*)? ')' {$content = $functionName.text;}
    ;

unionExpr returns [int production = 0, String content = "", String constraintType = ""]
    : pathExpr ('|' unionExpr)?
    ;

pathExpr returns [int production = 0, String content = "", String constraintType = ""]
    : locationPath {$production = 1;}
    | filterExpr   {$production = 2;} ('/' relativeLocationPath {$production = 3;} | '//' relativeLocationPath {$production = 4;})?
    ;

filterExpr returns [int production = 0, String content = "", String constraintType = ""]
    : primaryExpr predicate*
    ;

orExpr returns [int production = 0, String content = "", String constraintType = ""]
    : andExpr ('or' andExpr)*
    ;

andExpr returns [int production = 0, String content = "", String constraintType = ""]
    : equalityExpr ('and' equalityExpr)*
    ;

equalityExpr returns [int production = 0, String content = "", String constraintType = ""]
    : relationalExpr (EqualityOperator relationalExpr)*
    ;

relationalExpr returns [int production = 0, String content = "", String constraintType = ""]
    : additiveExpr (RelationalOperator additiveExpr)*
    ;

additiveExpr returns [int production = 0, String content = "", String constraintType = ""]
    : multiplicativeExpr (('+' | '-') multiplicativeExpr)*
    ;

multiplicativeExpr returns [int production = 0, String content = "", String constraintType = ""]
    : unaryExpr (('*' | 'div' | 'mod') unaryExpr)*
    ;

unaryExpr returns [int production = 0, String content = "", String constraintType = ""]
    : '-'* unionExpr
    ;

EqualityOperator   : '===' | '!==' | '==' | '=' | '!=' | '<>' ;
RelationalOperator : '<<=' | '>>=' | '<<' | '>>' | '<=' | '>=' | '<' | '>' ;
TextTest           : 'text()' ;
Literal            : '"' ~'"'* '"' | '\'' ~'\''* '\'' ;
Number             : [0-9]+ ('.' [0-9]*)? | '.' [0-9]+ ;
NCName             : [a-zA-Z_\u00C0-\uFFFD] [a-zA-Z_\u00C0-\uFFFD0-9.\-]* ;
WS                 : [ \t\r\n]+ -> skip ;
