// Stand-in for the outside package com.borland.dx.dataset: a resolver listener's answer for one
// row: resolve it (the start), skip it, or abort.
package com.borland.dx.dataset;

public class ResolverResponse {
  private static final int RESOLVE = 0;
  private static final int SKIP = 1;
  private static final int ABORT = 2;
  private int response = RESOLVE;

  public void skip() {
    response = SKIP;
  }

  public void abort() {
    response = ABORT;
  }

  public boolean isResolve() {
    return response == RESOLVE;
  }

  public boolean isSkip() {
    return response == SKIP;
  }
}
