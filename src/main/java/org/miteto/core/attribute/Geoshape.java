/*
 * Models a geographic shape as an immutable type tag, a radius and an array of latitude/longitude
 * points. Each static factory passes its coordinates as a flat list to one private constructor,
 * which pairs them into points in the order given. The getters then read the type, the radius and
 * the points by index.
 */
package org.miteto.core.attribute;

/**
 * A point, a circle (centre and radius in km), a box (south-west and north-east corners) or a
 * polygon on the earth.
 */
public class Geoshape {

  public enum Type {
    POINT, CIRCLE, BOX, POLYGON
  }

  public static class Point {

    private final double latitude;
    private final double longitude;

    private Point(double latitude, double longitude) {
      this.latitude = latitude;
      this.longitude = longitude;
    }

    public double getLatitude() {
      return latitude;
    }

    public double getLongitude() {
      return longitude;
    }
  }

  private final Type type;
  private final Point[] points;
  private final double radius;

  private Geoshape(Type type, double radius, double... latLons) {
    this.type = type;
    this.radius = radius;
    // Integer division pairs consecutive values, so an odd count drops the last one: five values
    // give two points, built from values 0–1 and 2–3.
    points = new Point[latLons.length / 2];
    for (int i = 0; i < points.length; i++) {
      points[i] = new Point(latLons[2 * i], latLons[2 * i + 1]);
    }
  }

  public static Geoshape point(double latitude, double longitude) {
    return new Geoshape(Type.POINT, 0, latitude, longitude);
  }

  public static Geoshape circle(double latitude, double longitude, double radiusKm) {
    return new Geoshape(Type.CIRCLE, radiusKm, latitude, longitude);
  }

  /**
   * Point 0 is the south-west corner and point 1 the north-east corner; the radius stays 0.
   */
  public static Geoshape box(double swLatitude, double swLongitude, double neLatitude, double neLongitude) {
    return new Geoshape(Type.BOX, 0, swLatitude, swLongitude, neLatitude, neLongitude);
  }

  /** The corners as latitude, longitude pairs. */
  public static Geoshape polygon(double... latLons) {
    return new Geoshape(Type.POLYGON, 0, latLons);
  }

  public Type getType() {
    return type;
  }

  public Point getPoint() {
    return points[0];
  }

  public Point getPoint(int index) {
    return points[index];
  }

  public double getRadius() {
    return radius;
  }
}
