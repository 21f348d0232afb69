package app.map2;

import java.util.Locale;

import app.storage.MbtilesReader;

// .mbtiles / .sqlitedb 파일에서 타일을 읽는 소스.
public class MbTilesSource
  extends BaseMapSource
{
  private String filePath = null;

  public MbTilesSource()
  {
    super(null,null,null);
  }

  // 타일 행 번호를 상하 반전한다.
  public static int flipY(int y, int zoom)
  {
    // Mirrors the row within the 2^zoom rows of that zoom level. For example, zoom 2 and y 0 give
    // 4 - 0 - 1 = 3.
    return (1<<zoom) - y - 1;
  }


  public void setFilePath(String fp) {
    filePath = fp;
    // A null path is stored but opens nothing and keeps the previous layer index.
    if ( fp != null) {
      MbtilesReader.openTileSet(fp);

      // The match is case-insensitive, so ".MBTILES" selects layer 0 too. Any other extension
      // leaves currentIndex unchanged.
      String lower = fp.toLowerCase(Locale.KOREA);
      if ( lower.endsWith(".mbtiles"))
        currentIndex = 0;
      else if ( lower.endsWith(".sqlitedb"))
        currentIndex = 1;
    }

  }

  @Override
  public void setLayerIndex(int index) {
    currentIndex = index;
  }

  @Override
  public int getMapId() {
    return 6;
  }

  /** The title the map screen shows: there is no layer table. */
  @Override
  public String getLayerName() {
    return filePath;
  }

  public String getFilePath() {
    return filePath;
  }

}
