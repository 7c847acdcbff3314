/*
 * Parses a rule string into a tree of jobs and runs it, calling the Executor with each leaf name.
 * Names separated by '|' run as parallel threads, and ',' starts a part that runs only after
 * everything before it has finished. Parentheses group a sub-rule as one parallel job, e.g.
 * "a|(b,c),d" runs a alongside b-then-c, then d. Only leaf nodes hold a name and the Executor;
 * composite nodes just start, join and chain.
 */
package de.cm.osm2po.misc;

import java.util.ArrayList;
import java.util.List;

public class Threader implements Runnable {

  public interface Executor {
    void execute(String name) throws Exception;
  }

  private String name = null;

  private Threader next = null;

  private List<Threader> parallelJobs = new ArrayList<Threader>();

  private Executor executor;

  @Override
  public String toString() {
    // A leaf prints its name; a composite prints its parallel jobs, then '>' and its successor,
    // e.g. "a|b,c" prints [a, b]>[c].
    return (name != null ? name : parallelJobs + (next != null ? ">" + next : ""));
  }

  public Threader(String rule, Executor executor) {
    this(executor, rule, new int[]{0});
  }

  @Override
  public final void run() {
    try {
      if (executor != null) {
        executor.execute(name);
      }
      // All threads are created before any starts, and all are joined before next runs. A failing
      // parallel job ends only its own thread; join still returns, then its error is thrown here.
      final Throwable[] failure = new Throwable[1];
      List<Thread> parallelThreadList = new ArrayList<Thread>();
      for (Threader job : parallelJobs) {
        Thread thread = new Thread(job);
        thread.setUncaughtExceptionHandler((t, e) -> failure[0] = e);
        if (job.name != null) {
          thread.setName(job.name);
        }
        parallelThreadList.add(thread);
      }
      for (Thread thread : parallelThreadList) {
        thread.start();
      }
      for (Thread thread : parallelThreadList) {
        thread.join();
      }
      if (failure[0] != null) {
        throw new RuntimeException(failure[0]);
      }
      if (next != null) {
        next.run();
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  private Threader(Executor executor, String name) {
    this.executor = executor;
    this.name = name;
  }

  /**
   * idx is a one-element array so nested constructors advance one shared cursor. Blanks are
   * dropped, so "a b" reads as ab; other unlisted characters throw, except '$', which ends the
   * parse.
   */
  private Threader(Executor executor, String rule, int[] idx) {
    String token = "";
    while (idx[0] <= rule.length()) {
      // At the end a virtual '$' is read without advancing, so every nested level sees it and
      // returns.
      char c = idx[0] == rule.length() ? '$' : rule.charAt(idx[0]++);
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
        token += c;
      } else if (c == ' ') {
        // skip blank
      } else {
        if (token.length() > 0) {
          parallelJobs.add(new Threader(executor, token));
          token = "";
        }
        switch (c) {
          case ')':
            // Steps back so each enclosing level rereads this ')' and returns too, until the level
            // that read '(' skips it below.
            idx[0]--;
            // fall through
          case '$':
            return;
          case ',':
            next = new Threader(executor, rule, idx);
            break;
          case '(':
            parallelJobs.add(new Threader(executor, rule, idx));
            idx[0]++;
            break;
          case '|':
            // Idle for Threader(...|...)
            break;
          default:
            throw new IllegalArgumentException("Unsupported Character: '" + c + "'");
        }
      }
    }
  }

}
