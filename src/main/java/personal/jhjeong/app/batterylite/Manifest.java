/*
 * Exposes one custom permission name as a compile-time string constant, nested under a permission
 * holder class.
 */
package personal.jhjeong.app.batterylite;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="personal.devuser.app.batterylite.permission.C2D_MESSAGE";
  }
}
