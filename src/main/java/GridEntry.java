// grid point data struct
final class GridEntry {
  /**
   * Fractions in 0..1 set by move_reset; paintDots scales x and y to pixels.
   */
  double x,y,z; // grid map coordinates

  byte flags;

  /**
   * traceGrid stores 32-bit texture coordinates in vx and vy; render_blocks reads the top 6 bits
   * of p as the shade level.
   */
  int vx,vy,p;
  int textureIndex;

  GridEntry() { this(0.0f,0.0f,(byte) 0); }
  GridEntry(float newx, float newy) { this(newx,newy,(byte) 0); }
  GridEntry(float newx, float newy, byte newflags) { set(newx,newy,newflags); }

  public void set(float newx, float newy) { x=newx; y=newy; }
  public void set(float newx, float newy, byte newflags) { x=newx; y=newy; flags=newflags;  }

  public void setVeraI(int dox, int doy, byte newflags) { vx=dox; vy=doy; flags=newflags; }
  public void setVeraI(int dox, int doy) { vx=dox; vy=doy; }

  public void move(float movex,float movey) { x+=movex; y+=movey; }

}
