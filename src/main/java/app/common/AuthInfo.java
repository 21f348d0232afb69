/*
 * Immutable record of a package name, an account name and a trust flag; the constructor takes two
 * more arguments that it does not keep, and the getters are visible only inside app.common.
 */
package app.common;

public final class AuthInfo {
   private final String packageName;
   private final String accountName;
   private final boolean trusted;

   public AuthInfo(String packageName, String accountName, boolean unused1, int unused2, boolean trusted) {
      this.packageName = packageName;
      this.accountName = accountName;
      this.trusted = trusted;
   }

   final String getPackageName() {
      return this.packageName;
   }

   final String getAccountName() {
      return this.accountName;
   }

   final boolean isTrusted() {
      return this.trusted;
   }
}
