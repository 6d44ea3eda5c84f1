package hapl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class HAPLTest {

   private static String run(String... args) {
      PrintStream out = System.out;
      PrintStream err = System.err;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      PrintStream capture = new PrintStream(buffer, true);
      System.setOut(capture);
      System.setErr(capture);
      try {
         HAPL.main(args);
      } finally {
         System.setOut(out);
         System.setErr(err);
      }
      return buffer.toString();
   }

   // The examples are read from the jar's /examples/, as none of them is in the working folder.
   @ParameterizedTest
   @CsvSource(delimiter = '|', value = {
         "javascript | Restaurant.hapl | Restaurant.json | '  \"Salad\"\n'",
         "xpath      | Company.hapl    | Company.xml     | '  <name>\n    Ada Lovelace\n  </name>\n\n'",
         "javascript | matrix.hapl     | matrix.json     | '  6.0\n'" })
   void examplesPrintTheAnswerComputedFromTheirData(String semantics, String query, String data, String answer) {
      assertEquals("The HAPL Query Processor\nNode sequence with a single node:\n" + answer, run(semantics, query, data));
   }

   @Test
   void fewerThanThreeArgumentsPrintTheUsage() {
      assertEquals(HAPL.usage + "\n", run("javascript", "Restaurant.hapl"));
   }

   @Test
   void unknownSemanticsAndUnreadableFilesAreReported() {
      assertEquals(HAPL.usage + "\n", run("sql", "Restaurant.hapl", "Restaurant.json"));
      String output = run("xpath", "missing.hapl", "missing.xml");
      assertTrue(output.contains("Unable to read the file named missing.hapl"));
      assertFalse(output.contains("Node sequence"));
   }

   @Test
   void runsEveryQueryAndDataPairOfTheUser(@TempDir Path folder) throws IOException {
      String output = run("javascript",
            write(folder, "items.hapl", "count(//item)"), write(folder, "items.xml", "<list><item/><item/></list>"),
            write(folder, "sum.hapl", "sum(//n)"), write(folder, "sum.json", "{\"n\": 3, \"m\": {\"n\": 4}}"));
      assertEquals("The HAPL Query Processor\nNumeric result with value: 2.0\n\nNumeric result with value: 7.0\n\n", output);
   }

   @Test
   void reportsQueriesThatCannotBeParsedOrRun(@TempDir Path folder) throws IOException {
      String output = run("xpath", write(folder, "bad.hapl", "//a["), write(folder, "a.xml", "<a/>"),
            write(folder, "good.hapl", "//a"), write(folder, "a.txt", "plain text"));
      assertTrue(output.contains("The query file " + folder.resolve("bad.hapl") + " could not be parsed due to:\nSyntax error"));
      assertTrue(output.contains("The query failed due to:\nUnable to execute query because the data is neither an XML document nor a JSON expression"));
   }

   private static String write(Path folder, String name, String content) throws IOException {
      return Files.writeString(folder.resolve(name), content).toString();
   }
}
