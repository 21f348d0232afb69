package model;

/**
 * One saved place of the location list (locs.db): id, position, creation time and name, plus the
 * row's selection state in the list.
 */
public class LocationRecord {
	public int id;
	public double longitude;
	public double latitude;
	public double altitude;
	public long time;
	public String name;
	public boolean checked;
}
