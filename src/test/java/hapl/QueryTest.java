package hapl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import ldom.Document;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryTest {

   static final String COMPANY = "<company><department name='Research'>"
         + "<employee id='e1'><name>Ada Lovelace</name><salary>5200</salary></employee>"
         + "<employee id='e2'><name>Alan Turing</name><salary>4800</salary></employee></department>"
         + "<department name='Sales'><employee id='e3'><name>Grace Hopper</name><salary>6100</salary></employee>"
         + "</department></company>";
   static final String MENU = "{\"restaurant\": {\"first name\": \"Chez Panisse\", \"menu\": ["
         + "{\"dish\": \"Soup\", \"price\": 8, \"vegetarian\": true, \"note\": \"say \\\"hi\\\"\\n\\u00e9\"},"
         + "{\"dish\": \"Steak\", \"price\": 32, \"vegetarian\": false},"
         + "{\"dish\": \"Salad\", \"price\": 12, \"vegetarian\": true}]}}";
   static final String MATRIX = "{\"matrix\": [[1, 2, 3], [4, 5, 6], [7, 8, 9]]}";

   static Result result(String semantics, String query, String data) {
      Logger logger = new Logger();
      Result result = Query.executeQuery(semantics, query, data, logger);
      assertFalse(logger.errorOccurred(), logger::toString);
      return result;
   }

   static Object answer(String semantics, String query, String data) {
      return result(semantics, query, data).toObject();
   }

   @Test
   void eachSemanticsCombinesPathPredicateFunctionComparisonAndArithmetic() {
      assertEquals(List.of("Soup", "Salad"),
            answer("javascript", "//menu/[price * 2 < 30 and starts-with(dish, 'S')]/dish", MENU));
      assertEquals("Ada Lovelace",
            answer("xpath", "//employee[salary div 2 > 2500 and not(contains(name, 'Hopper'))]/name", COMPANY));
      assertEquals("Ada Lovelace", answer("path",
            "/company/department[@name = 'Research']/employee[salary + 100 > 5000 and string-length(name) = 12]/name", COMPANY));
   }

   @Test
   void positionsCountFromZeroInJavaScriptAndFromOneInXPathAndPath() {
      assertEquals("Soup", answer("javascript", "//menu/[0]/dish", MENU));
      assertEquals("Soup", answer("javascript", "//menu/[position() = 0]/dish", MENU));
      assertEquals("Ada Lovelace", answer("xpath", "//employee[1]/name", COMPANY));
      assertEquals("Ada Lovelace", answer("xpath", "//employee[position() = 1]/name", COMPANY));
      assertEquals("Ada Lovelace", answer("path", "//employee[1]/name", COMPANY));
   }

   @Test
   void strictJavaScriptComparisonsRespectJSONTypes() {
      String soup = "//menu/[0]/";
      assertEquals(true, answer("javascript", soup + "vegetarian == 'true'", MENU));
      assertEquals(false, answer("javascript", soup + "vegetarian === 'true'", MENU));
      assertEquals(true, answer("javascript", soup + "vegetarian === true()", MENU));
      assertEquals(true, answer("javascript", soup + "vegetarian !== false()", MENU));
      assertEquals(true, answer("javascript", soup + "price << 10", MENU));
      assertEquals(false, answer("javascript", soup + "price <<= '10'", MENU));
      assertEquals(true, answer("javascript", soup + "price >>= 8", MENU));
      assertEquals(false, answer("javascript", soup + "dish >> true()", MENU));
   }

   @Test
   void aValueThatIsNotANumberIsNeitherEqualNorOrdered() {
      String data = "<r><v>abc</v></r>";
      for (String query : new String[] {"//v > 5", "(//v | 'x') > 5", "'abc' > 5", "5 < 'abc'", "'abc' <= 'xyz'"})
         assertEquals(false, answer("xpath", query, data), query);
      assertEquals(true, answer("xpath", "5 != 'abc'", data));
      assertEquals(false, answer("javascript", "'abc' > 5", data));
      assertEquals(false, answer("javascript", "number('x') == number('y')", data));
      assertEquals(false, answer("javascript", "//menu/[0]/dish > 5", MENU));
   }

   @Test
   void xpathOrdersNodesAndTheirStringsAsNumbers() {
      String data = "<r><v>10</v><w>9</w></r>";
      assertEquals(true, answer("xpath", "//v > '9'", data));
      assertEquals(true, answer("xpath", "//v > //w", data));
      assertEquals(true, answer("xpath", "(//v | '0') > (//w | '90')", data));
   }

   @Test
   void theNameFunctionsOfNoNodesAreEmpty() {
      String data = "<x:r xmlns:x='urn:x'><x:v>1</x:v></x:r>";
      String empty = "[concat(local-name(//none), name(//none), namespace-uri(//none)) = '']";
      assertEquals("1", answer("xpath", "//x:v" + empty, data));
      assertEquals("1", answer("javascript", "//x:r/" + empty, data));
   }

   @Test
   void aLiteralStepNamesAKeyThatIsNotAName() {
      assertEquals("Chez Panisse", answer("javascript", "//restaurant/.[\"first name\"]", MENU));
   }

   @Test
   void aUnionIsInDocumentOrderWithoutDuplicates() {
      assertEquals(List.of("Ada Lovelace", "Alan Turing", "Grace Hopper"),
            answer("xpath", "//employee[@id = 'e3']/name | //employee/name", COMPANY));
   }

   @Test
   void aRelativePathInAPredicateMayStartWithAPredicateStep() {
      assertEquals(6.0, answer("javascript", "//matrix/[[0] = 4]/[2]", MATRIX));
      assertEquals(List.of(), answer("javascript", "//matrix/[[0] = 5]", MATRIX));
   }

   @Test
   void aSyntaxErrorIsReportedThroughTheQuery() throws Exception {
      Query query = ReaderFactory.newInstance("xpath").newQueryReader().readString("//price === 8");
      assertTrue(query.errorOccurred());
      assertTrue(query.getLogger().toString().startsWith("Syntax error"));
      assertFalse(ReaderFactory.newInstance("javascript").newQueryReader().readString("//price === 8").errorOccurred());
   }

   @Test
   void anErrorOnANodeReachesTheQueryLogger() {
      Logger logger = new Logger();
      assertEquals(null, Query.executeQuery("xpath", "upper-case(//name)", COMPANY, logger).toObject());
      assertTrue(logger.toString().endsWith("due to: Unknown function upper-case"));
   }

   @Test
   void aQueryFileRunsOnADocumentReadByTheFactory(@TempDir Path folder) throws Exception {
      ReaderFactory factory = ReaderFactory.newInstance("xpath");
      Path file = Files.writeString(folder.resolve("count.hapl"), "count(//employee)");
      Query query = factory.newQueryReader().readFile(file.toString());
      assertTrue(query.display().contains("FunctionCall 13.0 \"count\""));
      Document company = factory.newXMLReader().readString(COMPANY);
      Logger logger = new Logger();
      assertEquals("Numeric result with value: 3.0\n", query.executeQuery(company, logger).display());
      assertFalse(logger.errorOccurred());
      Document empty = factory.newXMLReader().readString("");
      assertTrue(empty.errorOccurred());
      assertEquals("", empty.toString());
      assertTrue(factory.newQueryReader().readString("/*").executeQuery(empty, new Logger()).isEmpty());
   }
}
