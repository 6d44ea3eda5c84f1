/*
 * Command-line driver that runs HAPL queries over XML or JSON data. main takes the semantics from
 * the first argument and builds one query reader for it. It then treats the remaining arguments as
 * query-file and data-file pairs. For each pair it reads and parses the query, and only if parsing
 * logged no error does it read the data, execute the query with a fresh Logger and print either
 * the logged errors or the result as a document. Both files are read through readFileOrResource,
 * which falls back to bundled examples.
 */
package hapl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HAPL {
   public static final String usage =
         "The HAPL program requires command-line arguments. The first specifies the\n"
         + "query semantics. It can be either XPath or JavaScript. The subsequent arguments\n"
         + "are pairs specifying a file containing a single HAPL query and a file with\n"
         + "either an XML document or a JSON expression. There are three example queries\n"
         + "named Company.hapl, Restaurant.hapl and matrix.hapl. They can be used with\n"
         + "the example files Company.xml, Restaurant.json and matrix.json, respectively.\n"
         + "For example,\n\n"
         + "   java -jar hapl.jar javascript Restaurant.hapl Restaurant.json\n\n"
         + "will run the Restaurant.hapl query on the Restaurant.json file.\n";

   /**
    * Looks first on the file system and, only when the path cannot be read there, on the classpath
    * under /examples/, so bundled example names such as Company.xml work without a local copy.
    * Every line is rejoined with '\n', so the returned text ends with a newline and '\r\n' endings
    * become '\n'. A missing file or a read error prints a message to standard error and returns
    * null, which main treats as a reason to skip that pair.
    */
   public static String readFileOrResource(String fileName) {
      BufferedReader reader = null;
      try {
         File f = new File(fileName);
         if (f.canRead()) {
            reader = new BufferedReader(new FileReader(f));
         } else {
            InputStream in = HAPL.class.getResourceAsStream("/examples/" + fileName);
            if (in != null)
               reader = new BufferedReader(new InputStreamReader(in));
         }
         if (reader != null) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
               sb.append(line).append('\n');
            }
            reader.close();
            return sb.toString();
         }
         System.err.println("Unable to read the file named " + fileName);
         return null;
      } catch (Exception e) {
         System.err.println("Unable to read the file named " + fileName);
         return null;
      } finally {
         if (reader != null)
            try {
               reader.close();
            } catch (Exception e) {
               System.err.println("Unable to close the file named " + fileName);
            }
      }
   }

   public static void main(String[] args) {
      // The semantics name plus at least one query/data pair needs three arguments.
      if (args.length < 3) {
         System.out.println(usage);
         return;
      }
      String semantics = null;
      // Only "javascript" and "xpath" are accepted here, case-insensitively; any other first
      // argument prints the usage text.
      if (args[0].equalsIgnoreCase("javascript"))
         semantics = "javascript";
      else if (args[0].equalsIgnoreCase("xpath"))
         semantics = "xpath";
      else {
         System.out.println(usage);
         return;
      }
      System.out.println("The HAPL Query Processor");
      QueryReader reader;
      try {
         reader = ReaderFactory.newInstance(semantics).newQueryReader();
      } catch (Exception e) {
         System.out.println("Unable to read the queries due to " + e);
         return;
      }
      // Steps two at a time from index 1. With four arguments only i = 1 runs, because i = 3 fails
      // 3 < 3, so an unpaired last argument is not processed.
      for (int i = 1; i < args.length - 1; i += 2) {
         try {
            String hapl = readFileOrResource(args[i]);
            if (hapl != null) {
               Query q = reader.readString(hapl);
               // Parse errors are logged on the query itself, so the data file is not read for a
               // query that failed to parse.
               if (q.errorOccurred()) {
                  System.out.println("The query file " + args[i] + " could not be parsed due to:\n" + q.getLogger());
               } else {
                  String data = readFileOrResource(args[i + 1]);
                  if (data != null) {
                     // A new Logger for each pair keeps errors from one execution out of the next
                     // one's report.
                     Logger logger = new Logger();
                     Result result = q.executeQuery(data, logger);
                     if (logger.errorOccurred())
                        System.out.println("The query failed due to:\n" + logger);
                     else {
                        System.out.println(result.displayAsDocument());
                     }
                  }
               }
            }
         } catch (Exception e) {
            // An exception ends only the current pair; the loop continues with the next one.
            System.out.println("Unable to execute the query in " + args[i] + " on the data in " + args[i + 1]
                  + " due to " + e);
         }
      }
   }
}
