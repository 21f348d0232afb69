/*
 * Global holder of the current MapProjection, which starts as DEFAULT_PROVIDER until setProvider
 * replaces it.
 */
package geo.map;

import app.map2.VworldMapSource;

public abstract class MapProviderRegistry {
   public static final MapProjection DEFAULT_PROVIDER = new VworldMapSource();
   public static MapProjection provider;

   public static void setProvider(MapProjection provider) {
      MapProviderRegistry.provider = provider;
   }

   static {
      // Static initialisers run in source order, so DEFAULT_PROVIDER is already set here.
      provider = DEFAULT_PROVIDER;
   }
}
