// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tells how a handler method runs its transactions.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TransactionPolicy {
  TransactionControl value();
}
