package hapl;

import static hapl.QueryTest.COMPANY;
import static hapl.QueryTest.MENU;
import static hapl.QueryTest.answer;
import static hapl.QueryTest.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import ldom.Document;

import org.junit.jupiter.api.Test;

// The XML and JSON readers and the node model, through the queries that read them.
class ReaderTest {

   @Test
   void anXMLDocumentIsQueriedByNameAttributeAndDescendants() {
      assertEquals(3.0, answer("xpath", "count(//employee)", COMPANY));
      assertEquals("e3", answer("xpath", "/company/department[2]/employee/@id", COMPANY));
      assertEquals("Alan Turing", answer("xpath", "/company/department/employee[@id = 'e2']/name", COMPANY));
      assertEquals(List.of("e1", "e2", "e3"), answer("xpath", "(//employee)/@id", COMPANY));
   }

   @Test
   void aJSONExpressionIsQueriedByNameTypeAndDescendants() {
      assertEquals("Array", answer("javascript", "//menu/@type", MENU));
      assertEquals("Salad", answer("javascript", "*/restaurant/menu/[2]/dish", MENU));
      assertEquals(3.0, answer("javascript", "count(//dish)", MENU));
   }

   @Test
   void theStringValueOfAnElementJoinsItsTextAndItsChildren() {
      assertEquals("onetwothree", answer("xpath", "string(/p)", "<p> one <b>two</b>three </p>"));
   }

   @Test
   void resultsAreWrittenAsTheDocumentTheyComeFrom() throws Exception {
      assertEquals("Node sequence with a single node:\n  <name>\n    Ada Lovelace\n  </name>\n",
            result("xpath", "//employee[@id = 'e1']/name", COMPANY).displayAsDocument());
      assertEquals("Node sequence with a single node:\n  {\n    \"dish\":\"Soup\",\n    \"price\":8.0,\n"
            + "    \"vegetarian\":true,\n    \"note\":\"say \\\"hi\\\"\\n\u00e9\"\n  }",
            result("javascript", "//menu/[0]", MENU).displayAsDocument());
      assertEquals(Map.of("dish", "Soup", "price", 8.0, "vegetarian", true, "note", "say \"hi\"\n\u00e9"),
            answer("javascript", "//menu/[0]", MENU));
      assertEquals("Node sequence with a single node:\n  <p a=\"&quot;\">\n    1 &lt; 2\n  </p>\n",
            result("xpath", "/p", "<p a='&quot;'>1 &lt; 2</p>").displayAsDocument());
      assertEquals("<unnamed type=\"Object\">\n  <a type=\"String\">\n    x\n  </a>\n  <n type=\"Number\">\n    8.0\n  </n>\n</unnamed>\n",
            ReaderFactory.newInstance("javascript").newJSONReader().readString("{\"a\": \"x\", \"n\": 8}")
                  .toXML(new StringBuilder(), "").toString());
      assertEquals("{\n  \"p\":1,\n  \"q\":\"2\"\n}", result("xpath", "/o", "<o><p type='Number'>1</p><q type='String'>2</q></o>")
            .getSequence().first().toJSON(new StringBuilder(), false, "").toString());
   }

   @Test
   void malformedDataGivesAnErrorAndNoResult() {
      for (String data : new String[] {"<a><b></a>", "{\"a\": [1,}", "{\"a\": tru}"}) {
         Logger logger = new Logger();
         assertTrue(Query.executeQuery("xpath", "//a", data, logger).isEmpty());
         assertTrue(logger.errorOccurred(), data);
      }
   }

   @Test
   void aRepeatedKeyIsRejectedInJavaScriptOnly() {
      String data = "{\"a\": 1, \"b\": {\"a\": 2}, \"a\": 3}";
      Logger logger = new Logger();
      assertTrue(Query.executeQuery("javascript", "//a", data, logger).isEmpty());
      assertEquals("The JSON expression is invalid because\n  An object with key  has more than one member with the same key: a\n",
            logger.toString());
      assertEquals(3.0, answer("xpath", "count(//a)", data));
      Logger inArray = new Logger();
      assertTrue(Query.executeQuery("javascript", "//a", "[{\"a\": 1, \"a\": 2}]", inArray).isEmpty());
      assertEquals(logger.toString(), inArray.toString());
   }

   @Test
   void aReaderGivenItsExpressionReadsWhatReadStringReads() throws Exception {
      ReaderFactory factory = ReaderFactory.newInstance("javascript");
      Document read = factory.newJSONReader(MENU).read();
      Document readString = factory.newJSONReader().readString(MENU);
      assertEquals(readString.display(new StringBuilder(), "").toString(), read.display(new StringBuilder(), "").toString());
      assertFalse(read.errorOccurred());
   }
}
