grammar HAPLX;

// XPath semantics: the HAPL grammar without the JavaScript operators === !== << <<= >> >>=
import HAPL;

EqualityOperator   : '==' | '=' | '!=' | '<>' ;
RelationalOperator : '<=' | '>=' | '<' | '>' ;
