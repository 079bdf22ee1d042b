// Stand-in for the outside package com.borland.jb.util: an exception that carries an
// ExceptionChain of the exceptions behind it.
package com.borland.jb.util;

public interface ChainedException {
  ExceptionChain getExceptionChain();
}
