/*
 * Resolves string resources by name inside the package that owns CommonStrings.anchor rather than
 * the caller's package.
 */
package app.common;

import android.content.Context;
import android.content.res.Resources;

import resources.CommonStrings;

public class StringResourceLookup {
   private final Resources resources;
   private final String resourcePackageName;

   public StringResourceLookup(Context context) {
      Preconditions.checkNotNull(context);
      this.resources = context.getResources();
      this.resourcePackageName = this.resources.getResourcePackageName(CommonStrings.anchor);
   }

   public String getStringByName(String stringResourceName) {
      int resNumber = this.resources.getIdentifier(stringResourceName, "string", resourcePackageName);
      // getIdentifier returns 0 for an unknown name, which maps to null instead of a lookup
      // exception.
      return resNumber == 0 ? null : this.resources.getString(resNumber);
   }
}
