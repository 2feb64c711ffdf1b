/*
 * Integration tests run the built agent jar in a child JVM, the same way a user would, and check
 * what that JVM prints. start launches java from the current java.home with the agent, one system
 * property and a 6 s interval, and runs this class's main, which sleeps for 7.5 s. The child's
 * output goes to a file in the temporary directory. Each test waits up to 30 s, reads that file,
 * and checks the exit code and the printed lines.
 */
package com.garrinia.gcagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts JVMs with the built agent jar, as a user does, and reads what they print. */
class GcAgentIT {

  /**
   * JUnit supplies a new directory for each test, so out.log never holds an earlier run's output.
   */
  @TempDir
  Path dir;

  private Process start(Map<String, String> env, String property) throws Exception {
    // The relative paths resolve against the working directory, so the tests must run from the
    // project root.
    ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-javaagent:target/gcagent.jar", property, "-DgcAgent.gcIntervalS=6",
        "-cp", "target/test-classes", "com.garrinia.gcagent.GcAgentIT", "7500");
    builder.environment().putAll(env);
    // Merging stderr into stdout puts exception traces into the file that the second test
    // searches.
    return builder.redirectErrorStream(true).redirectOutput(output()).start();
  }

  /** The application: sleeps for the given milliseconds, then ends. */
  public static void main(String[] args) throws InterruptedException {
    Thread.sleep(Long.parseLong(args[0]));
  }

  private File output() {
    return dir.resolve("out.log").toFile();
  }

  @Test
  void collectsOnScheduleWithEnvironmentOverProperty() throws Exception {
    // The environment asks for three collections and the property asks for one, so seeing three
    // proves the environment wins.
    Process jvm = start(Map.of("GCAGENT_DEBUG", "true", "GCAGENT_GC_INITIAL_DELAY_S", "0",
        "GCAGENT_GC_INITIAL_COUNT", "3"), "-DgcAgent.gcInitialCount=1");
    // The first round takes about 4 s; the application ends at 7.5 s, before the next collection.
    assertTrue(jvm.waitFor(30, TimeUnit.SECONDS));
    String out = Files.readString(output().toPath());
    assertEquals(0, jvm.exitValue(), out);

    assertTrue(out.contains("GcAgent: Initializing full gc agent with initial delay of 0 and interval of 6 sec."), out);
    Matcher finished = Pattern.compile("GcAgent: Full gc finished in (\\d+) ms\\.").matcher(out);
    int count = 0;
    // Every finished line counts, and each reported duration must stay under 2000 ms.
    for(; finished.find(); count++) {
      assertTrue(Long.parseLong(finished.group(1)) < 2000, out);
    }
    assertEquals(3, count, out);
  }

  @Test
  void settingThatIsNotANumberStopsTheJvm() throws Exception {
    // The value "two" cannot be parsed as a number.
    Process jvm = start(Map.of(), "-DgcAgent.gcInitialCount=two");
    assertTrue(jvm.waitFor(30, TimeUnit.SECONDS));
    String out = Files.readString(output().toPath());
    assertNotEquals(0, jvm.exitValue(), out);
    assertTrue(out.contains("NumberFormatException"), out);
  }
}
