package zalvalia.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.borland.datastore.DataStore;
import com.borland.datastore.LicenceGrant;
import com.borland.datastore.TxManager;

/**
 * Makes the quiz's store file db/db.jds (or the file named by the argument) afresh from
 * questions.txt beside this class: a transactional store without users, its two tables filled
 * through the driver. Run from the project's root:
 * java -cp target/classes:target/test-classes zalvalia.test.MakeQuizStore
 */
public class MakeQuizStore {

  public static void main(String[] args) throws Exception {
    File file = new File(args.length > 0 ? args[0] : "db/db.jds");
    LicenceGrant.grant();
    int n = make(file);
    System.out.println(file + ": " + n + " questions");
  }

  /** Makes the store and returns the number of questions in it. */
  static int make(File file) throws Exception {
    delete(file);
    file.getAbsoluteFile().getParentFile().mkdirs();
    DataStore store = new DataStore();
    store.setFileName(file.getPath());
    store.setUserName("maker");
    store.setTxManager(new TxManager());
    store.create();
    store.close();

    List<List<String>> questions = read();
    // each question's columns as written: questions' then answers', qid left out
    List<List<String>> written = new ArrayList<>();
    Class.forName("com.borland.datastore.jdbc.DataStoreDriver");
    try (Connection con = DriverManager.getConnection("jdbc:borland:dslocal:" + file.getPath(),
                                                      "maker", "")) {
      con.setAutoCommit(false);
      con.createStatement().executeUpdate(
          "CREATE TABLE questions (qid INT, question VARCHAR(200), question_type VARCHAR(10),"
          + " total_answers INT, correct_answer VARCHAR(100))");
      con.createStatement().executeUpdate(
          "CREATE TABLE answers (qid INT, answer1 VARCHAR(100), answer2 VARCHAR(100),"
          + " answer3 VARCHAR(100), answer4 VARCHAR(100), answer5 VARCHAR(100),"
          + " description VARCHAR(200))");
      PreparedStatement q = con.prepareStatement("INSERT INTO questions (qid, question,"
          + " question_type, total_answers, correct_answer) VALUES (?, ?, ?, ?, ?)");
      PreparedStatement a = con.prepareStatement("INSERT INTO answers (qid, answer1, answer2,"
          + " answer3, answer4, answer5, description) VALUES (?, ?, ?, ?, ?, ?, ?)");
      int qid = 0;
      for (List<String> lines : questions) {
        qid++;
        boolean radio = lines.get(0).startsWith("R ");
        String description = null;
        List<String> answers = new ArrayList<>();
        // rButton: the text of the correct answer; cBox: the numbers of the correct ones,
        // ascending and blank-separated, as GenerateResult and Review compare them
        String correct = "";
        for (String line : lines.subList(1, lines.size())) {
          if (line.startsWith("= ")) {
            description = line.substring(2);
            continue;
          }
          answers.add(line.substring(2));
          if (line.startsWith("* ")) {
            correct = radio ? line.substring(2) : (correct + " " + answers.size()).trim();
          }
        }
        List<String> row = new ArrayList<>(List.of(lines.get(0).substring(2),
            radio ? "rButton" : "cBox", String.valueOf(answers.size()), correct));
        // the answers a question does not have are empty, not null, as the quiz shows them
        for (int i = 0; i < 5; i++) {
          row.add(i < answers.size() ? answers.get(i) : "");
        }
        row.add(description);
        q.setInt(1, qid);
        q.setString(2, row.get(0));
        q.setString(3, row.get(1));
        q.setInt(4, answers.size());
        q.setString(5, row.get(3));
        q.executeUpdate();
        a.setInt(1, qid);
        for (int i = 0; i < 6; i++) {
          a.setString(2 + i, row.get(4 + i));
        }
        a.executeUpdate();
        written.add(row);
      }
      con.commit();
    }
    check(file, written);
    return written.size();
  }

  /**
   * Reads every question back with the quiz's two statements and compares it with written. It
   * reads a copy of the file alone, without its log files (which are not shipped), since every
   * query leaves the store file larger.
   */
  static void check(File file, List<List<String>> written) throws Exception {
    File copy = File.createTempFile("quiz", ".jds");
    copy.delete();
    Files.copy(file.toPath(), copy.toPath());
    try (Connection con = DriverManager.getConnection("jdbc:borland:dslocal:" + copy.getPath(),
                                                      "quizuser", "")) {
      check(con, written);
    }
    finally {
      delete(copy);
    }
  }

  static void check(Connection con, List<List<String>> written) throws Exception {
    Statement s = con.createStatement();
    for (int qid = 1; qid <= written.size(); qid++) {
      List<String> row = new ArrayList<>();
      ResultSet q = s.executeQuery("SELECT * from questions WHERE qid=" + qid);
      if (q.next()) {
        for (String column : new String[] {"question", "question_type", "total_answers",
                                           "correct_answer"}) {
          row.add(q.getString(column));
        }
      }
      q.close();
      ResultSet a = s.executeQuery("SELECT * FROM answers WHERE qid= " + qid);
      if (a.next()) {
        for (String column : new String[] {"answer1", "answer2", "answer3", "answer4", "answer5",
                                           "description"}) {
          row.add(a.getString(column));
        }
      }
      a.close();
      if (!row.equals(written.get(qid - 1))) {
        throw new IllegalStateException("qid " + qid + " reads back as " + row);
      }
    }
  }

  /** Each question's lines: its "R "/"C " line, then its answer and description lines. */
  static List<List<String>> read() throws Exception {
    List<List<String>> questions = new ArrayList<>();
    List<String> current = null;
    try (BufferedReader in = new BufferedReader(new InputStreamReader(
             MakeQuizStore.class.getResourceAsStream("questions.txt"), StandardCharsets.UTF_8))) {
      for (String line; (line = in.readLine()) != null;) {
        if (line.startsWith("#")) {
          continue;
        }
        if (line.isEmpty()) {
          current = null;
        }
        else if (current == null) {
          current = new ArrayList<>();
          current.add(line);
          questions.add(current);
        }
        else {
          current.add(line);
        }
      }
    }
    for (List<String> lines : questions) {
      int answers = lines.size() - 1 - (lines.get(lines.size() - 1).startsWith("= ") ? 1 : 0);
      if (!lines.get(0).matches("[RC] .+") || answers != 2 && answers != 4 && answers != 5) {
        throw new IllegalArgumentException("questions.txt: " + lines.get(0));
      }
    }
    return questions;
  }

  /** The store file, its log files (name_LOGA_*) and its .lck folder. */
  static void delete(File file) {
    File dir = file.getAbsoluteFile().getParentFile();
    String name = file.getName();
    String base = name.endsWith(".jds") ? name.substring(0, name.length() - 4) : name;
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File f : files) {
      if (f.getName().equals(name) || f.getName().startsWith(base + "_LOG")
          || f.getName().equals(name + ".lck")) {
        deleteAll(f);
      }
    }
  }

  static void deleteAll(File f) {
    File[] in = f.listFiles();
    if (in != null) {
      for (File g : in) {
        deleteAll(g);
      }
    }
    f.delete();
  }
}
