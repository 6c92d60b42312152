/*
 * Models one moving entity on the pitch: a field player, the keeper at index 10, or the ball when
 * role is 71. Each entity has a position, unit directions and per-second speeds, all driven by
 * timestamps. update(now, active) runs once per tick. It advances the animation, pins a held ball
 * to its holder and releases mode 3 after 2000 ms. It then lets human-flagged players run think(),
 * and walks at a fixed rate or integrates deltas with curve, friction and gravity, then clamps the
 * position. think() acts through moveToward, pass, shoot and slides, and pass and shoot launch the
 * ball with resetTimers, setDelta and clearTarget.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player
{
  /**
   * When set, update() calls think() on ticks where active is true.
   */
  private boolean human;
  /**
   * setState is the gate for changes. 0 stands still with deltas cleared, 1 walks along velX/velY
   * and 2 slides until more than 1000 ms have passed. The other values mostly select sprites,
   * frame counts and rates.
   */
  public byte state;
  /**
   * 0 is free movement and 1 steers toward destX/destY until within tolerance. 3 freezes the
   * entity: update() returns early and setState() refuses changes until 2000 ms after modeTime.
   */
  private byte mode;
  private byte team;
  private byte role;
  private byte index;
  /**
   * -1 when unset. On the ball, team plus slot name the holder through
   * Match.instance.getTeam(team).getPlayer(slot), and any slot other than -1 makes update() pin
   * the ball to that player.
   */
  private byte slot;
  /**
   * Receiver index for pass(). setLane wraps values into 0..10, and pass() treats -1 or the
   * player's own index as having no receiver.
   */
  private byte lane;
  /**
   * power, accuracy and speed are read on a 0..127 scale, the one skillFactor and accuracyFactor
   * divide by.
   */
  private byte power;
  private byte accuracy;
  private byte speed;
  private byte frame;
  private byte frameCount;
  /**
   * Two-digit code: targetX derives a column from positionCode*2/10, and targetY uses the ones
   * digit as an index into a four-entry row table. 70 is handled separately by both of them and by
   * think().
   */
  private byte positionCode;
  /**
   * Squared distance to the ball, refreshed only by updateDistance(); it is compared with squared
   * thresholds.
   */
  public int ballDistance;
  /**
   * The sign of curveDir bends the path in update(). curveSignX/Y keep the travel directions
   * captured when the curve was set, so bending can slow an axis to zero but never reverse it.
   */
  private byte curveDir;
  private byte curveSignX;
  private byte curveSignY;
  private int x;
  private int y;
  private int z;
  /**
   * Speeds in units per second: each tick moves elapsed_ms * delta / 1000 along that axis.
   */
  private int deltaX;
  private int deltaY;
  private int deltaZ;
  /**
   * Frames per second; 0 holds the current frame. setState zeroes it, and only states 1 (4 fps)
   * and 4 (2 fps) set it again.
   */
  private int animSpeed;
  /**
   * Per-second loss applied to |deltaX| and |deltaY|, and per-second fall applied to deltaZ.
   * setDelta sets them to 5, 5 and 15 or clears all three.
   */
  private int frictionX;
  private int frictionY;
  private int gravity;
  /**
   * Always -1, 0 or 1, set through sign(). Walking multiplies step lengths by them, and draw()
   * chooses the facing from them.
   */
  private byte velX;
  private byte velY;
  private byte velZ;
  private int destX;
  private int destY;
  /**
   * Per-axis time of the last applied step. Each is advanced only when its step was nonzero, so
   * short ticks add up instead of being lost.
   */
  private long lastFrameTime;
  private long lastMoveXTime;
  private long lastMoveYTime;
  private long lastMoveZTime;
  private long lastFrictionXTime;
  private long lastFrictionYTime;
  private long lastGravityTime;
  /**
   * modeTime stamps entry into mode 3; stateTime stamps the last state change and times slides and
   * state 4.
   */
  private long modeTime;
  private long stateTime;
  private long kickTime;
  public Formation squad;
  /**
   * Stamped by pass() and shoot(). While it is nonzero canIntercept refuses this player, and
   * update() clears it once more than 1000 ms have passed.
   */
  private long touchTime;

  /**
   * Role 71 starts with two frames at 2 fps. All timers start at 0, so the walking branch of
   * update() does not move until setState or resetTimers stamps them. team starts at -1, which on
   * the ball means no holder.
   */
  public Player(byte role, int x, int y, int z, boolean human)
  {
    this.role = role;
    resetSlot();
    this.human = human;
    this.positionCode = 0;
    this.x = x;
    this.y = y;
    this.z = z;
    this.frame = 0;
    this.deltaZ = 0;
    this.deltaY = 0;
    this.deltaX = 0;
    this.animSpeed = (role == 71 ? 2 : 0);
    this.gravity = 0;
    this.frictionY = 0;
    this.frictionX = 0;
    this.lastFrameTime = 0L;
    this.lastGravityTime = 0L;
    this.lastFrictionYTime = 0L;
    this.lastFrictionXTime = 0L;
    this.lastMoveZTime = 0L;
    this.lastMoveYTime = 0L;
    this.lastMoveXTime = 0L;
    this.touchTime = 0L;
    setMode((byte)0);
    this.team = -1;
    this.frameCount = (byte)(role == 71 ? 2 : 1);
    resetSlot();
  }

  private void resetSlot()
  {
    this.slot = (byte)-1;
  }

  /**
   * Maps a 0..127 skill linearly onto 90..110 percent: 0 → 90, 64 → 20*64/127 = 10 → 100, 127 →
   * 110.
   */
  private byte skillFactor(byte skill)
  {
    return (byte)(20 * skill / 127 + 90);
  }

  /**
   * Returns 100 when the random roll is at or below the skill. Otherwise it returns 90 plus ten
   * times the overshoot over half the skill's headroom. For example, skill 27 and roll 52 give
   * 10*25/50 + 90 = 95. A higher skill lands more rolls on 100.
   */
  private byte accuracyFactor(byte skill)
  {
    byte value = (byte)SoccerScreen.randomIndex(127);
    if (value <= skill) return 100;
    return (byte)(10 * (byte)(value - skill) / (byte)((127 - skill) / 2) + 90);
  }

  /**
   * Squared distance with no square root; callers compare it with squared thresholds.
   */
  public static int distanceSq(int x1, int y1, int x2, int y2) {
    return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
  }

  /**
   * Returns -1, 0 or 1.
   */
  public static byte sign(long value)
  {
    return value == 0L ? 0 : (byte)(value / Math.abs(value));
  }

  public int getX()
  {
    return this.x;
  }

  public int getY() {
    return this.y;
  }

  public int getZ() {
    return this.z;
  }

  /**
   * Mode 1 also starts running. update() then steers velX/velY toward this point each tick and
   * drops back to mode 0 on arrival.
   */
  public void setTarget(int targetX, int targetY) {
    this.destX = targetX;
    this.destY = targetY;
    setMode((byte)1);
  }

  /**
   * A non-keeper that is running with no horizontal velocity and is on frame 0 reports frame 1
   * instead.
   */
  public byte getFrameValue() {
    if ((getState() == 1) && (this.velX == 0) && (this.frame == 0) && (getIndex() != 10))
      return 1;
    return this.frame;
  }

  public byte getMode() {
    return this.mode;
  }

  /**
   * Mode 3 stamps modeTime and calls setState(0) before this.mode is assigned, so the idle state
   * still takes effect. After the assignment, setState ignores changes until update() releases the
   * mode.
   */
  public void setMode(byte newMode) {
    switch (newMode) {
    case 1:
      setState((byte)1);
      break;
    case 3:
      this.modeTime = System.currentTimeMillis();
      setState((byte)0);
      break;
    }

    this.mode = newMode;
  }

  /**
   * Restarts at frame 0 when the current frame is not below the new count.
   */
  public void setFrameCount(byte count) {
    this.frameCount = count;
    if (this.frame >= this.frameCount)
      this.frame = (byte)0;
  }

  /**
   * Each sprite cell is drawn by clipping to the cell's rectangle and drawing the whole sheet
   * shifted left by column * width and up by row * height. Anchor 20 is Graphics.TOP |
   * Graphics.LEFT. Nothing is drawn when the cell falls outside the 176-wide band between y 37 and
   * 208, and the clip is left set on return.
   */
  public void draw(Graphics graphics, int screenX, int screenY)
  {
    // slot 10 is the goalkeeper, drawn from its own sprite sheet
    if (getIndex() == 10) {
      // Keeper column: the base is 2 in states 4/5, 3 in state 6 and 10 in state 3. Otherwise it
      // is 0 standing or 6 walking, plus frameCount when facing left. Then the current frame is
      // added, plus 2 for a left-facing 4/5/6 and plus 11 when moving up during a match. For
      // example, state 4, velX -1 and frame 1 give 2 + 1 + 2 = 5.
      int keeperFrame;
      switch (this.state) {
      case 4:
      case 5:
        keeperFrame = 2;
        break;
      case 6:
        keeperFrame = 3;
        break;
      default:
        keeperFrame = 0;
        if (this.velX != 0) {
          keeperFrame = 6;
          if (this.velX < 0)
            keeperFrame += this.frameCount;
        }
        break;
      case 3:
        keeperFrame = 10;
      }

      keeperFrame += this.frame;
      if ((this.velX < 0) && ((this.state == 4) || (this.state == 5) || (this.state == 6)))
        keeperFrame += 2;
      if ((this.velY < 0) && (Match.isInMatch())) {
        keeperFrame += 11;
      }
      if ((screenX > -this.squad.keeperWidth / 2) && (screenX < 176 + this.squad.keeperWidth / 2) && (screenY > 37) && (screenY < 208 + this.squad.keeperHeight)) {
        graphics.setClip(screenX - this.squad.keeperWidth / 2, screenY - this.squad.keeperHeight, this.squad.keeperWidth, this.squad.keeperHeight);

        graphics.drawImage(this.squad.keeperImage, screenX - this.squad.keeperWidth / 2 - keeperFrame * this.squad.keeperWidth, screenY - this.squad.keeperHeight, 20);
      }
      return;
    }

    int headFrame = 0;
    int headShiftY = 0;
    int bodyShiftX = 0;
    int bodyShiftY = 0;
    int baseFrame;
    int[] headOffsetX;
    int[] headOffsetY;
    Image bodyImage;
    byte frameWidth;
    byte frameHeight;

    Image headImage = this.squad.headImage;
    byte headWidth = this.squad.headWidth;
    byte headHeight = this.squad.headHeight;

    // Slide column: 8 with no horizontal velocity, 2 moving right and 5 moving left. It is one
    // less moving down and two less moving up; with no vertical motion, body and head drop 2
    // pixels instead. For example, right and down gives 2 - 1 = 1. playerStats[role][3] adds a
    // block of 8 columns.
    if (getState() == 2)
    {
      bodyImage = this.squad.slideImage;
      frameWidth = this.squad.slideWidth;
      frameHeight = this.squad.slideHeight;

      int slideFrame = (this.velX == 0 ? 8 : this.velX > 0 ? 2 : 5);
      if (this.velY > 0) {
        slideFrame--;
      } else if (this.velY < 0) {
        slideFrame -= 2;
      } else {
        bodyShiftY = 2;
        headShiftY = 2;
      }

      baseFrame = slideFrame + 8 * this.squad.playerStats[getRole()][3];

      headOffsetX = new int[] { -4, -3, -4, 4, 3, 4, 0, 0, -4, -3, -4, 4, 3, 4, 0, 0 };
      headOffsetY = new int[] { 6, 3, 7, 6, 3, 7, 4, 4, 6, 3, 7, 6, 3, 7, 4, 4 };
    }
    else
    {
      bodyImage = this.squad.bodyImage;
      frameWidth = this.squad.bodyWidth;
      frameHeight = this.squad.bodyHeight;

      // Body column: 0 idle, 7 in state 7, otherwise 1 standing or 3 walking. Facing left adds
      // frameCount to the 7 and 3 cases, and playerStats[role][3] adds a block of 9 columns.
      int bodyFrame;
      switch (getState()) {
      case 0:
        bodyFrame = 0;
        break;
      case 7:
        bodyFrame = 7;
        if (this.velX < 0)
          bodyFrame += this.frameCount;
        break;
      default:
        if (this.velX == 0) {
          bodyFrame = 1;
        } else {
          bodyFrame = 3;
          if (this.velX < 0)
            bodyFrame += this.frameCount;
        }
        break;
      }
      baseFrame = bodyFrame + 9 * this.squad.playerStats[getRole()][3];

      headOffsetX = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
      headOffsetY = new int[] { 4, 4, 4, 4, 5, 4, 5, 4, 4, 4, 4, 4, 4, 5, 4, 5, 4, 4 };
    }
    // Adding the animation frame gives the final column, which indexes both the sheet and the head
    // offset table.
    int frameIndex = baseFrame + this.frame;

    int headX = headOffsetX[frameIndex];
    int headY = headShiftY + headOffsetY[frameIndex];
    // Head column 0 faces down or still, 1 up, 2 right and 3 left; horizontal motion wins over
    // vertical. playerStats[role][4] picks a 4-column head block and playerStats[role][3] picks
    // the head row.
    if (this.velX != 0)
      headFrame = this.velX > 0 ? 2 : 3;
    else if (this.velY < 0) {
      headFrame = 1;
    }
    int headColumn = headFrame + 4 * this.squad.playerStats[getRole()][4];

    // The body is centred on screenX and stands on screenY. The head sits above the body's top
    // edge, moved down by the per-column offset so the two overlap.
    int bodyLeft = bodyShiftX + (screenX - this.squad.bodyWidth / 2);
    int bodyTop = bodyShiftY + (screenY - this.squad.bodyHeight);
    int headLeft = screenX - headWidth / 2 + headX;
    int headTop = screenY - this.squad.bodyHeight - headHeight + headY;

    if ((bodyLeft > -frameWidth) && (bodyLeft < 176) && (screenY > 37) && (headTop < 208)) {
      graphics.setClip(bodyLeft, bodyTop, frameWidth, frameHeight);

      // Body sheet rows are chosen by the squad kit.
      graphics.drawImage(bodyImage, bodyLeft - frameIndex * frameWidth, bodyTop - this.squad.getKit() * frameHeight, 20);

      graphics.setClip(headLeft, headTop, headWidth, headHeight);

      graphics.drawImage(headImage, headLeft - headColumn * headWidth, headTop - this.squad.playerStats[getRole()][3] * headHeight, 20);
    }
  }

  public void recordKickTime()
  {
    this.kickTime = System.currentTimeMillis();
  }

  public byte getState() {
    return this.state;
  }

  /**
   * Every accepted change zeroes animSpeed and lastFrameTime and stamps stateTime. update() only
   * advances frames while lastFrameTime is nonzero. A state that does not restamp it here
   * therefore keeps its frame until resetTimers is called.
   */
  public void setState(byte newState) {
    if (this.state == newState)
      return;
    switch (getMode()) {
    case 3:
      return;
    }
    this.state = newState;
    this.animSpeed = 0;
    this.lastFrameTime = 0L;
    this.stateTime = System.currentTimeMillis();
    switch (newState) {
    // Restarts every axis timer from now, so the first walking step measures from this moment.
    case 1:
      this.lastFrameTime = System.currentTimeMillis();
      this.lastGravityTime = (this.lastFrictionYTime = this.lastFrictionXTime = this.lastMoveZTime = this.lastMoveYTime = this.lastMoveXTime = this.lastFrameTime);
      if ((getIndex() == 10) && (this.velX == 0)) {
        setFrameCount((byte)2);
      } else
        setFrameCount((byte)2);
      this.animSpeed = 4;
      break;
    // Clearing the deltas makes the entity idle, and update() stops non-ball entities early in
    // this state.
    case 0:
      setFrameCount((byte)1);
      this.deltaZ = 0;
      this.deltaY = 0;
      this.deltaX = 0;
      break;
    case 6:
      setFrameCount((byte)1);
      break;
    case 4:
      setFrameCount((byte)2);
      this.animSpeed = 2;
      break;
    case 5:
      setFrameCount((byte)1);
      break;
    // A slide from standstill heads toward y 0 (velY -1) for the homeSide team and the other way
    // for the other team. Each moving axis slides at a fixed 10 units per second.
    case 2:
      setFrameCount((byte)1);
      this.lastGravityTime = this.lastFrictionYTime = this.lastFrictionXTime = this.lastMoveZTime = this.lastMoveYTime = this.lastMoveXTime = System.currentTimeMillis();
      if ((this.velX == 0) && (this.velY == 0))
        if (Match.instance.homeSide == getTeam()) this.velY = -1; else
          this.velY = 1;
      this.deltaX = (this.velX * 10);
      this.deltaY = (this.velY * 10);
      break;
    case 3:
      this.lastFrameTime = System.currentTimeMillis();
      this.lastGravityTime = (this.lastFrictionYTime = this.lastFrictionXTime = this.lastMoveZTime = this.lastMoveYTime = this.lastMoveXTime = this.lastFrameTime);
      setFrameCount((byte)1);
      break;
    default:
      setFrameCount((byte)1);
    }
  }

  public byte getSlot()
  {
    return this.slot;
  }

  public void setTeamSlot(byte team, byte slot)
  {
    this.team = team;
    this.slot = slot;
  }

  public byte getTeam()
  {
    return this.team;
  }

  public void setTeam(byte team) {
    this.team = team;
  }

  public byte getLane() {
    return this.lane;
  }

  public void setLane(byte lane) {
    // Wraps out-of-range indices: 11 or more becomes 0 and any negative becomes 10, e.g. -1 → 10.
    if (lane >= 11)
      lane = 0;
    if (lane < 0)
      lane = 10;
    this.lane = lane;
  }

  public byte getPower() {
    return this.power;
  }

  public byte getAccuracy() {
    return this.accuracy;
  }

  public byte getSpeed() {
    return this.speed;
  }

  public void setRole(byte role) {
    this.role = role;
  }

  public byte getRole() {
    return this.role;
  }

  public void setIndex(byte index) {
    this.index = index;
  }

  public byte getIndex() {
    return this.index;
  }

  public byte getPositionCode()
  {
    return this.positionCode;
  }

  public void setPositionCode(byte positionCode)
  {
    this.positionCode = positionCode;
  }

  public void setPosition(int x, int y, int z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public int getDeltaX() {
    return this.deltaX;
  }

  public int getDeltaY() {
    return this.deltaY;
  }

  public int getDeltaZ()
  {
    return this.deltaZ;
  }

  public byte getVelX()
  {
    return this.velX;
  }

  public byte getVelY()
  {
    return this.velY;
  }

  public byte getVelZ()
  {
    return this.velZ;
  }

  /**
   * Stores directions only; magnitudes are dropped. A keeper (index 10) with no horizontal
   * velocity uses one frame, anything else two.
   */
  public void setVelocity(int vx, int vy, int vz)
  {
    this.velX = sign(vx);
    this.velY = sign(vy);
    this.velZ = sign(vz);
    if ((getIndex() == 10) && (this.velX == 0))
      setFrameCount((byte)1);
    else
      setFrameCount((byte)2);
  }

  /**
   * Magnitudes under 3 become 0, e.g. 2 → 0 while -3 stays -3.
   */
  public int deadZone(int value)
  {
    return Math.abs(value) < 3 ? 0 : value;
  }

  /**
   * Outside role 71 during a match, deltas are scaled by the speed skill, e.g. 30 at speed 127 →
   * 30*110/100 = 33. velX/Y/Z follow the signs of the scaled deltas. Without friction, friction
   * and gravity are cleared and the motion continues unchanged.
   */
  public void setDelta(int dx, int dy, int dz, boolean withFriction) {
    this.deltaX = dx;
    this.deltaY = dy;
    this.deltaZ = dz;
    if ((getRole() != 71) && (Match.isInMatch())) {
      this.deltaX = (this.deltaX * skillFactor(this.speed) / 100);
      this.deltaY = (this.deltaY * skillFactor(this.speed) / 100);
      this.deltaZ = (this.deltaZ * skillFactor(this.speed) / 100);
    }
    this.velX = sign(this.deltaX);
    this.velY = sign(this.deltaY);
    this.velZ = sign(this.deltaZ);
    if (withFriction) {
      this.frictionY = 5;
      this.frictionX = 5;
      this.gravity = 15;
    } else {
      this.gravity = (this.frictionY = this.frictionX = 0);
    }
  }

  public void setFrameIndex(byte frame)
  {
    this.frame = frame;
  }

  public void setStats(byte power, byte accuracy, byte speed) {
    this.power = power;
    this.accuracy = accuracy;
    this.speed = speed;
  }

  /**
   * A nonzero curve cannot be replaced by another nonzero one; it must first be cleared with 0, as
   * clearTarget does. The current delta signs are captured as directions the curve may not
   * reverse.
   */
  public void setCurveDir(byte dir) {
    if ((this.curveDir != 0) && (dir != 0)) return;
    this.curveDir = dir;
    this.curveSignX = sign(getDeltaX());
    this.curveSignY = sign(getDeltaY());
  }

  /**
   * now is in milliseconds. active widens the arrival tolerance in match state 120, enables
   * think() for human-flagged entities and raises the walking rate in match state 10.
   */
  public void update(long now, boolean active)
  {
    long sinceFrame = now - this.lastFrameTime;

    if ((this.touchTime > 0L) && (now - this.touchTime > 1000L)) {
      this.touchTime = 0L;
    }
    // A frame advances once elapsed * animSpeed / 1000 reaches 1, e.g. every 250 ms at 4 fps. In
    // state 4 the frame stops at its last value instead of wrapping.
    if ((int)(sinceFrame * this.animSpeed / 1000L) != 0) {
      if (this.lastFrameTime != 0L) {
        byte next = (byte)((byte)(this.frame + 1) % this.frameCount);
        if (getState() == 4)
          next = (byte)Math.max(next, this.frame);
        this.frame = next;
        this.lastFrameTime = now;
      }
    }

    // role 71 is the ball: while held it follows its holder
    if ((getRole() == 71) && (this.slot != -1)) {
      // The held ball sits 2 units ahead of its holder in the holder's facing direction at height
      // 0, and skips all physics.
      Player holder = Match.instance.getTeam(this.team).getPlayer(this.slot);
      setPosition(holder.getX() + 2 * holder.getVelX(), holder.getY() + 2 * holder.getVelY(), 0);

      return;
    }
    // A frozen entity does nothing for 2000 ms. On release its timers restart from now, so the
    // frozen time is not turned into one long step.
    if (getMode() == 3) {
      if (now - this.modeTime < 2000L) return;
      this.modeTime = 0L;
      setMode((byte)0);
      resetTimers(now);
    }
    if ((this.human) && (active)) {
      think();
    }
    long sinceMoveX = now - this.lastMoveXTime;
    long sinceMoveY = now - this.lastMoveYTime;
    long sinceMoveZ = now - this.lastMoveZTime;
    long sinceFrictionX = now - this.lastFrictionXTime;
    long sinceFrictionY = now - this.lastFrictionYTime;
    long sinceGravity = now - this.lastGravityTime;

    // Tolerance is 6 units, or 48 when active in match state 120. Each axis has its own 3-unit
    // dead band, so the other axis can still close in. On arrival the entity stops and goes idle,
    // unless it is in state 6.
    if (getMode() == 1) {
      if ((Math.abs(getX() - this.destX) > 6 * (active ? Match.instance.getState() == 120 ? 8 : 1 : 1)) || (Math.abs(getY() - this.destY) > 6 * (active ? Match.instance.getState() == 120 ? 8 : 1 : 1)))
      {
        int dx = this.destX - getX();
        if (Math.abs(dx) <= 3) dx = 0;
        this.velX = sign(dx);
        int dy = this.destY - getY();
        if (Math.abs(dy) <= 3) dy = 0;
        this.velY = sign(dy);
      } else {
        setMode((byte)0);
        setDelta(0, 0, 0, false);

        if (getState() != 6)
          setState((byte)0);
      }
    }
    // Idle players stop here. The ball goes on, so a loose ball keeps rolling while in state 0.
    if ((getState() == 0) && (getRole() != 71))
      return;
    // With no deltas, no gravity and no slide, movement is a fixed-rate walk along velX/velY;
    // otherwise the deltas are integrated.
    if ((this.deltaX == 0) && (this.deltaY == 0) && (this.gravity == 0) && (getState() != 2))
    {
      if ((getState() == 1) || (getState() == 6) || (getState() == 4) || (getState() == 3))
      {
        // State 4 lasts just over 1000 ms before turning back into running.
        if ((getState() == 4) && (now - this.stateTime > 1000L))
          setState((byte)1);
        else
        {
          // Walking rate in units per second: 25, or 20 while carrying the ball, 50 when active in
          // match state 10, and 35 in state 4. For example, 120 ms at 25 gives a 3-unit step,
          // which is then scaled by skillFactor(speed) for players in a match.
          int walkSpeed = 25;
          if ((getRole() != 71) && (Match.isInMatch())) {
            Player ball = Match.instance.getBall();
            if ((ball.getTeam() == getTeam()) && (ball.getSlot() == getIndex())) {
              walkSpeed = 20;
            }
          }
          if ((active) && (Match.instance.getState() == 10)) {
            walkSpeed = 50;
          }
          int rate = getState() == 4 ? 35 : walkSpeed;

          int stepX = (int)(sinceMoveX * rate / 1000L);
          int stepY = (int)(sinceMoveY * rate / 1000L);
          if ((stepX != 0) || (stepY != 0)) {
            if (this.lastMoveXTime != 0L) {
              if ((getRole() != 71) && (Match.isInMatch())) {
                stepX = stepX * skillFactor(this.speed) / 100;
              }
              this.x += stepX * this.velX;
            }
            if (this.lastMoveYTime != 0L) {
              if ((getRole() != 71) && (Match.isInMatch())) {
                stepY = stepY * skillFactor(this.speed) / 100;
              }
              this.y += stepY * this.velY;
            }
          }
          // Timers move only when a whole unit was stepped. At 25 per second a 30 ms tick steps 0,
          // and those 30 ms carry into the next tick.
          if (stepX != 0)
            this.lastMoveXTime = now;
          if (stepY != 0)
            this.lastMoveYTime = now;
        }
      }
    }
    else
    {
      // Steps use the deltas directly, e.g. deltaX 40 over 50 ms gives 2 units.
      int stepX = (int)(sinceMoveX * this.deltaX / 1000L);
      int stepY = (int)(sinceMoveY * this.deltaY / 1000L);
      int stepZ = (int)(sinceMoveZ * this.deltaZ / 1000L);
      if ((stepX != 0) || (stepY != 0) || (this.gravity != 0) || (getState() == 2)) {
        this.x += stepX;
        this.y += stepY;
        this.z += stepZ;
        if (getState() == 2) {
          // The timers move on with each step, as they do outside a slide, so each tick adds only
          // the distance since the last step. A slide ends once more than 1000 ms have passed
          // since setState(2). The sliding player stops if it now holds the ball; otherwise it is
          // frozen in mode 3.
          if (stepX != 0)
            this.lastMoveXTime = now;
          if (stepY != 0)
            this.lastMoveYTime = now;
          if (stepZ != 0)
            this.lastMoveZTime = now;
          if (now - this.stateTime > 1000L)
          {
            if ((Match.instance.getBall().getTeam() == getTeam()) && (Match.instance.getBall().getSlot() == getIndex()))
              setState((byte)0);
            else
              setMode((byte)3);
          }
        }
        else
        {
          // curve: bend the other axis while moving
          if (stepX != 0) {
            // Each horizontal step shifts deltaY by 3 and each vertical step shifts deltaX by 3.
            // The direction depends on curveDir and the current travel direction; for example,
            // curveDir -1 while moving right lowers deltaY by 3. An axis whose sign no longer
            // matches curveSignX/Y is set to 0.
            if (this.curveDir < 0) {
              if (getDeltaX() < 0)
                this.deltaY += 3;
              else if (getDeltaX() > 0)
                this.deltaY -= 3;
              if ((this.curveSignY != 0) && (sign(this.deltaY) != this.curveSignY)) {
                this.deltaY = 0;
              }
            }
            else if (this.curveDir > 0) {
              if (getDeltaX() < 0)
                this.deltaY -= 3;
              else if (getDeltaX() > 0)
                this.deltaY += 3;
              if ((this.curveSignY != 0) && (sign(this.deltaY) != this.curveSignY)) {
                this.deltaY = 0;
              }
            }

            this.lastMoveXTime = now;
          }
          if (stepY != 0) {
            if (this.curveDir < 0) {
              if (getDeltaY() < 0)
                this.deltaX -= 3;
              else if (getDeltaY() > 0)
                this.deltaX += 3;
              if ((this.curveSignX != 0) && (sign(this.deltaX) != this.curveSignX)) {
                this.deltaX = 0;
              }
            }
            else if (this.curveDir > 0) {
              if (getDeltaY() < 0)
                this.deltaX += 3;
              else if (getDeltaY() > 0)
                this.deltaX -= 3;
              if ((this.curveSignX != 0) && (sign(this.deltaX) != this.curveSignX)) {
                this.deltaX = 0;
              }
            }

            this.lastMoveYTime = now;
          }
          if (stepZ != 0)
            this.lastMoveZTime = now;
          // setDelta sets friction back to 5 and gravity to 15 with the bent deltas. Outside role
          // 71 during a match it also applies the speed scaling again on every step.
          setDelta(getDeltaX(), getDeltaY(), getDeltaZ(), true);
        }
        // Friction takes frictionX units per second off |deltaX|. For example, deltaX 40 after 200
        // ms becomes 40 - 40*5*200/(1000*40) = 39. If the result would reach or cross zero, the
        // axis stops and friction is cleared. The timer advances only when the value changed, so
        // small losses add up.
        if (this.frictionX != 0) {
          if (this.deltaX != 0) {
            int slowed = (int)(this.deltaX - this.deltaX * this.frictionX * sinceFrictionX / (1000 * Math.abs(this.deltaX)));
            if (this.deltaX != slowed) {
              this.lastFrictionXTime = now;
              if (slowed * this.deltaX > 0) { this.deltaX = slowed; } else { this.frictionX = 0; this.deltaX = 0; }
            }
          }
          else {
            this.frictionX = 0;
          }
        }
        if (this.frictionY != 0) {
          if (this.deltaY != 0) {
            int slowed = (int)(this.deltaY - this.deltaY * this.frictionY * sinceFrictionY / (1000 * Math.abs(this.deltaY)));
            if (this.deltaY != slowed) {
              this.lastFrictionYTime = now;
              if (slowed * this.deltaY > 0) { this.deltaY = slowed; } else { this.frictionY = 0; this.deltaY = 0; }
            }
          }
          else {
            this.frictionY = 0;
          }
        }
        // deltaZ loses gravity units per second while z is at or above 0. Once z goes negative,
        // the entity is put back at height 0 and vertical motion ends.
        if (this.gravity != 0)
          if (getZ() >= 0) {
            int fallen = (int)(this.deltaZ - this.gravity * sinceGravity / 1000L);
            if (this.deltaZ != fallen) {
              this.lastGravityTime = now;
              this.deltaZ = fallen;
            }
          } else {
            this.gravity = 0;
            this.deltaZ = 0;
            setPosition(getX(), getY(), 0);
          }
      }
    }
    // The keeper stays within x 165..275 and within y 593..619 for the homeSide team or 5..31 for
    // the other. In a match everyone else stays within -5..445 by -5..629.
    if (getIndex() == 10) {
      if (Match.isInMatch()) {
        if (getX() < 165)
          setPosition(165, getY(), getZ());
        else if (getX() > 275) {
          setPosition(275, getY(), getZ());
        }

        int minY = getTeam() == Match.instance.homeSide ? 593 : 5;
        int maxY = getTeam() == Match.instance.homeSide ? 619 : 31;

        if (getY() < minY)
          setPosition(getX(), minY, getZ());
        else if (getY() > maxY)
          setPosition(getX(), maxY, getZ());
      }
    } else if (Match.isInMatch())
    {
      if (getX() < -5)
        setPosition(-5, getY(), getZ());
      else if (getX() > 445) {
        setPosition(445, getY(), getZ());
      }
      if (getY() < -5)
        setPosition(getX(), -5, getZ());
      else if (getY() > 629)
        setPosition(getX(), 629, getZ());
    }
  }

  /**
   * instant places the entity on the placement spot at height 0; otherwise the spot becomes a
   * mode-1 target that update() walks to.
   */
  public void moveTo(byte placement, boolean instant)
  {
    if (instant) {
      setPosition(targetX(placement), targetY(placement), 0);
    }
    else
      setTarget(targetX(placement), targetY(placement));
  }

  /**
   * Code 70 always maps to 220. In match state 90, columns use 293 instead of 440 and become 440
   * minus that when the ball is at or right of 220, e.g. code 21 gives 146 or 294. Otherwise
   * placement 0 gives 440*k/10, e.g. code 30 → k 7 → 308.
   */
  private int targetX(byte placement)
  {
    if (this.positionCode == 70) return 220;

    if (Match.instance.getState() == 90) {
      if (Match.instance.getBall().getX() < 220)
      {
        // The tens digit picks a column: k = positionCode·2/10 + 1, e.g. 21 → k 5 → 440·5/10 =
        // 220.
        return 293 * (this.positionCode * 2 / 10 + 1) / 10;
      }

      return 440 - 293 * (this.positionCode * 2 / 10 + 1) / 10;
    }

    if (placement == 0)
    {
      return 440 * (this.positionCode * 2 / 10 + 1) / 10;
    }
    if (getPositionCode() % 10 == 0) {
      // Ones digit 0 with a nonzero placement is squeezed toward the centre, e.g. 20:
      // 440·5/30 + 146 = 219.
      return 440 * (this.positionCode * 2 / 10 + 1) / 30 + 146;
    }
    return 440 * (this.positionCode * 2 / 10 + 1) / 10;
  }

  /**
   * Code 70 maps to y 619 for homeSide and 5 for the other. Otherwise, state 90 uses one table for
   * the team owning the ball and another for the rest. Placement 0 uses separate tables for
   * userSide and the other team, and any other placement uses the first table.
   */
  private int targetY(byte placement)
  {
    if (this.positionCode == 70) {
      return getTeam() == Match.instance.homeSide ? 619 : 5;
    }

    int[] rows = null;

    if (Match.instance.getState() == 90)
    {
      if (getTeam() == Match.instance.getBall().getTeam()) {
        rows = new int[] { 62, 249, 436, 436 };
      }
      else
      {
        rows = new int[] { 436, 498, 560, 560 };
      }
    }
    else if (placement == 0) {
      if (getTeam() == Match.instance.userSide)
      {
        rows = new int[] { 312, 416, 520, 520 };
      }
      else
      {
        rows = new int[] { 374, 457, 540, 540 };
      }
    }
    else
    {
      rows = new int[] { 62, 249, 436, 436 };
    }

    // positionCode % 10 indexes rows, so the ones digit must be 0..3.
    int row = rows[(this.positionCode % 10)];
    // Rows are listed for the homeSide team and mirrored for the other, e.g. 62 becomes 624 - 62 =
    // 562.
    if (this.team != Match.instance.homeSide) {
      row = 624 - row;
    }
    return row;
  }

  /**
   * Restarts every timestamp. pass and shoot call it on the ball before setDelta, so the first
   * integrated step covers only the time since the kick.
   */
  public void resetTimers(long now)
  {
    this.lastGravityTime = now;
    this.lastFrictionYTime = now;
    this.lastFrictionXTime = now;
    this.lastMoveZTime = now;
    this.lastMoveYTime = now;
    this.lastMoveXTime = now;
    this.lastFrameTime = now;
  }

  public boolean isHuman()
  {
    return this.human;
  }

  public void setHuman(boolean human)
  {
    this.human = human;
  }

  /**
   * A player of the ball's current team is refused. For a loose ball (team -1) every player passes
   * that test, then the squared distance must not exceed 1239.
   */
  public boolean canIntercept(Player ball)
  {
    if (getTeam() == ball.getTeam()) return false;

    if (this.ballDistance > 1239) return false;

    // ballDistance is squared, so the reach is width²/2, a distance of about 0.71 widths. A player
    // in state 4 in slot 10 gets width²·2/3 instead.
    if ((this.ballDistance < Match.instance.getTeam(getTeam()).getPlayerWidth(getIndex()) * Match.instance.getTeam(getTeam()).getPlayerWidth(getIndex()) / 2) || ((getIndex() == 10) && (getState() == 4) && (this.ballDistance < Match.instance.getTeam(getTeam()).getPlayerWidth(getIndex()) * Match.instance.getTeam(getTeam()).getPlayerWidth(getIndex()) * 2 / 3)))
    {
      // No intercept while touchTime is set. A field player needs the ball at height 5 or lower
      // and, if it is held, canReach. The keeper (index 10) only needs height 7 or lower. A
      // successful steal freezes the old holder in mode 3.
      if (this.touchTime != 0L) return false;
      if (((ball.getZ() > 5) || ((ball.getSlot() != -1) && (!canReach(ball)))) && ((ball.getZ() > 7) || (getIndex() != 10)))
      {
        return false;
      }
      if (ball.getSlot() != -1) {
        Match.instance.getTeam(ball.getTeam()).getPlayer(ball.getSlot()).setMode((byte)3);
      }
      return true;
    }
    return false;
  }

  /**
   * Only a sliding player (state 2) reaches. A loose ball always counts. A held one counts only
   * when its holder is not sliding and SoccerScreen.randomIndex(3) returns less than 2.
   */
  private boolean canReach(Player ball)
  {
    switch (getState()) {
    case 2:
      if ((ball.getTeam() == -1) && (ball.getSlot() == -1))
        return true;
      if ((Match.instance.getTeam(ball.getTeam()).getPlayer(ball.getSlot()).getState() != 2) && (SoccerScreen.randomIndex(3) < 2))
      {
        return true;
      }return false;
    }

    return false;
  }

  public void updateDistance(Player ball)
  {
    this.ballDistance = distanceSq(getX(), getY(), ball.getX(), ball.getY());
  }

  /**
   * With team and slot at -1, update() no longer pins the ball to a player, and setCurveDir(0)
   * clears any curve.
   */
  public void clearTarget() {
    this.team = -1;
    this.slot = -1;
    setCurveDir((byte)0);
  }

  /**
   * With no receiver it aims along its own velocity, or dirY +1 when standing. Otherwise it aims
   * at the teammate in lane and first moves the ball one player width toward them. The direction
   * is scaled to maxSpeed: 20/30 for soft/hard in match state 80, else 30/40. For example, (60,
   * 30) gives divisor 30 and speeds (80, 40); 80 > 40, so scale 200 yields (40, 20).
   */
  public void pass(Player ball, boolean soft) {
    SoccerMIDlet.soundPlayer.playTone(220);
    int dirX;
    int dirY;
    if ((getLane() == -1) || (getLane() == getIndex())) {
      dirX = getVelX();
      dirY = getVelY();
      if ((dirX == 0) && (dirY == 0)) dirY = 1;
    } else {
      Player mate = Match.instance.getTeam(getTeam()).getPlayer(getLane());
      dirX = mate.getX() - getX();
      dirY = mate.getY() - getY();

      ball.setPosition(ball.getX() + sign(dirX) * Match.instance.getTeam(getTeam()).getPlayerWidth(getSlot()), ball.getY() + sign(dirY) * Match.instance.getTeam(getTeam()).getPlayerWidth(getSlot()), 0);
    }

    int divisor = Math.abs(dirX > dirY ? dirY : dirX);
    int maxSpeed = Match.instance.getState() == 80 ? soft ? 20 : 30 : soft ? 30 : 40;

    if (divisor == 0) divisor = 1;
    int speedX = dirX * maxSpeed / divisor;
    int speedY = dirY * maxSpeed / divisor;
    int largest = Math.max(speedX, speedY);
    if (largest > maxSpeed) {
      int scale = largest * 100 / maxSpeed;
      speedX = speedX * 100 / scale;
      speedY = speedY * 100 / scale;
    }

    ball.resetTimers(System.currentTimeMillis());
    // Final speed also scales by power and a random accuracy roll, e.g. 40 * 110 * 95 / 10000 =
    // 41. A hard pass adds 15 upward. The passer goes idle, and touchTime keeps canIntercept from
    // succeeding for it for 1000 ms.
    ball.setDelta(speedX * skillFactor(this.power) * accuracyFactor(this.accuracy) / 10000, speedY * skillFactor(this.power) * accuracyFactor(this.accuracy) / 10000, soft ? 0 : 15, true);

    ball.clearTarget();
    setState((byte)0);
    this.touchTime = System.currentTimeMillis();
  }

  /**
   * A requested direction that disagrees with an axis the player is moving along is replaced by
   * the player's own facing, except in match state 90. For non-keepers the spread factor is
   * (10+90)/100 = 1, so aim is dir * accuracyFactor / 100, e.g. 200 with a roll of 95 gives 190.
   * The keeper splits SoccerScreen.randomIndex(21) and 20 minus it between the two axes.
   */
  public void shoot(Player ball, int dirX, int dirY, boolean soft) {
    SoccerMIDlet.soundPlayer.playTone(440);
    if (((sign(dirX) != this.velX) && (this.velX != 0)) || ((sign(dirY) != this.velY) && (this.velY != 0)))
    {
      if (Match.instance.getState() != 90)
      {
        dirX = this.velX;
        dirY = this.velY;
      }
    }

    int spreadX = getIndex() == 10 ? SoccerScreen.randomIndex(21) : 10;
    int spreadY = getIndex() == 10 ? 20 - spreadX : 10;

    int aimX = dirX * accuracyFactor(this.accuracy) / 100 * (spreadX + 90) / 100;
    int aimY = dirY * accuracyFactor(this.accuracy) / 100 * (spreadY + 90) / 100;
    // If accuracy rounds a small direction to zero on both axes, the raw direction is used so the
    // ball still moves.
    if ((aimX == 0) && (aimY == 0)) {
      aimX = dirX;
      aimY = dirY;
    }

    ball.setPosition(ball.getX() + sign(aimX) * Match.instance.getTeam(getTeam()).getPlayerWidth(getSlot()), ball.getY() + sign(aimY) * Match.instance.getTeam(getTeam()).getPlayerWidth(getSlot()), 0);

    int divisor = Math.abs(aimX > aimY ? aimY : aimX);
    // Max speed is 70/80 soft/hard for field players and 60/70 for the keeper. Lift is 5/15, or
    // 5/30 scaled by power for the keeper.
    int maxSpeed = getIndex() == 10 ? soft ? 60 : 70 : soft ? 70 : 80;
    int lift = getIndex() == 10 ? (soft ? 5 : 30) * skillFactor(this.power) / 100 : soft ? 5 : 15;
    if (divisor == 0) divisor = 1;
    int speedX = aimX * maxSpeed / divisor;
    int speedY = aimY * maxSpeed / divisor;
    int largest = Math.max(speedX, speedY);
    if (largest > maxSpeed) {
      int scale = largest * 100 / maxSpeed;
      speedX = speedX * 100 / scale;
      speedY = speedY * 100 / scale;
    }

    ball.resetTimers(System.currentTimeMillis());
    ball.setDelta(speedX * skillFactor(this.power) / 100, speedY * skillFactor(this.power) / 100, lift, true);

    ball.clearTarget();
    ball.setCurveDir((byte)0);
    setState((byte)0);
    // stats[team][3] is counted only for shots from within 156 of the end the team attacks: y
    // below 156 for homeSide and above 468 for the other team.
    if (getTeam() == Match.instance.homeSide) {
      if (getY() < 156) {
        Match.instance.stats[getTeam()][3]++;
      }
    }
    else if (getY() > 468) Match.instance.stats[getTeam()][3]++;

    this.touchTime = System.currentTimeMillis();
  }

  /**
   * Each axis has a 3-unit dead band. Arriving on both axes goes idle; otherwise only the
   * direction is set, and the entity runs at the walking rate.
   */
  private void moveToward(int targetX, int targetY)
  {
    int dx = targetX - getX();
    int dy = targetY - getY();
    if (Math.abs(dx) < 3) {
      dx = 0;
    }
    if (Math.abs(dy) < 3) {
      dy = 0;
    }

    if ((dx == 0) && (dy == 0))
      setState((byte)0);
    else {
      setVelocity(dx, dy, 0);
      setState((byte)1);
    }
  }

  /**
   * Order matters. The code-70 player is handled first, then set-piece states where only the
   * holder acts. Sliding players are then left alone, the teammate nearest the ball chases, and
   * everyone else follows their position code.
   */
  private void think()
  {
    Player ball = Match.instance.getBall();
    Formation ownTeam = Match.instance.getTeam(getTeam());
    Formation otherTeam = Match.instance.getTeam((byte)(1 - getTeam()));

    byte nearest = ownTeam.getNearestPlayer();

    if (getPositionCode() == 70) {
      if (getState() == 4)
        return;
      // Holding the ball, it faces the end the team attacks and clears the ball by shooting or
      // passing.
      if ((ball.getTeam() == getTeam()) && (ball.getSlot() == getIndex()))
      {
        setVelocity(0, getTeam() == Match.instance.homeSide ? -1 : 1, 0);
        // With no lane, or a lane pointing at itself, it always passes; otherwise it passes or
        // kicks depending on SoccerScreen.randomIndex(2).
        if ((SoccerScreen.randomIndex(2) == 0) || (getLane() == -1) || (getLane() == getIndex())) {
          this.kickTime = 0L;
          shoot(ball, getVelX(), getVelY(), false);
        }
        else {
          pass(ball, false);
        }
      }
      else {
        // Tracks the ball on each axis with a 3-unit dead band.
        if (getX() != ball.getX()) {
          setVelocity(deadZone(ball.getX() - getX()), getVelY(), 0);
          setState((byte)1);
        }
        if (getY() != ball.getY()) {
          setVelocity(getVelX(), deadZone(ball.getY() - getY()), 0);
          setState((byte)1);
        }
        // Dive test: squared distance under 6084, ball loose, horizontal delta magnitude above 10,
        // and the ball moving in y toward this player.
        if ((this.ballDistance < 6084) && (sign(getY() - ball.getY()) == ball.getVelY())

          && (ball.getVelX() != 0) && (ball.getSlot() == -1) && (Math.abs(ball.getDeltaX()) > 10))
        {
          // Returns without diving when the ball moves left from 5 or more to the right, or moves
          // right and is within 5 to the right; otherwise it dives along the ball's horizontal
          // direction. resetTimers follows because setState(4) zeroed lastFrameTime, which would
          // hold the animation.
          if (((ball.getVelX() >= 0) || (ball.getX() - getX() >= 5)) && ((ball.getVelX() <= 0) || (ball.getX() - getX() <= 5)))

            return;
          setVelocity(ball.getVelX(), 0, 0);
          setState((byte)4);
          resetTimers(System.currentTimeMillis());
        }
      }

    }
    else if (Match.isPlayControlState())
    {
      // In match states 80, 90, 121 and 122 the holder waits 2000 ms. It then faces sideways,
      // giving pass() a direction if the lane has no receiver, asks its team for an open player,
      // passes softly and freezes for 2000 ms. Other players do nothing.
      if ((ball.getTeam() == getTeam()) && (ball.getSlot() == getIndex()) && ((Match.instance.getState() == 80) || (Match.instance.getState() == 90) || (Match.instance.getState() == 121) || (Match.instance.getState() == 122)) && (Match.instance.getStateElapsed() > 2000L))
      {
        setVelocity(ball.getX() <= 0 ? 1 : -1, 0, 0);
        ownTeam.findOpenPlayer(getIndex());
        pass(ball, true);
        setVelocity(ball.getX() <= 220 ? 1 : -1, 0, 0);
        setMode((byte)3);
      }
      return;
    }
    if (getState() == 2)
    {
      return;
    }

    // The nearest teammate chases a loose ball, or one held by an opponent in any slot but 10.
    // Within squared distance 1239 of an opponent's ball it slides instead when
    // SoccerScreen.randomIndex(10) is below 3, with a 10-unit dead band per axis.
    if ((getIndex() == nearest) && ((ball.getTeam() == -1) || ((ball.getTeam() != getTeam()) && (ball.getSlot() != 10))))
    {
      if (ball.getTeam() == -1)
      {
        moveToward(ball.getX(), ball.getY());
      }
      else if ((this.ballDistance < 1239) && (SoccerScreen.randomIndex(10) < 3)) {
        int dx = ball.getX() - getX();
        int dy = ball.getY() - getY();
        if (Math.abs(dx) <= 10) dx = 0;
        if (Math.abs(dy) <= 10) dy = 0;
        setVelocity(dx, dy, 0);
        setState((byte)2);
      } else {
        moveToward(ball.getX(), ball.getY());
      }
    }
    else switch (getPositionCode()) {
      // Codes ending in 0 or 1. The holder runs toward the end it attacks. Within 78 of that goal
      // line it cuts in from outside x 110..330, or shoots across from 110..165 or 275..330. In
      // the centre it dodges or shoots depending on the opposing keeper. Teammates take placement
      // 2 spots, and everyone takes placement 0 when the other team has the ball.
      case 0:
      case 10:
      case 20:
      case 30:
      case 40:
      case 1:
      case 11:
      case 21:
      case 31:
      case 41:
        if (ball.getTeam() == getTeam())
        {
          if (ball.getSlot() == getIndex()) {
            setVelocity(0, Match.instance.homeSide == getTeam() ? -1 : 1, 0);
            setState((byte)1);

            // Distance to the end being attacked: y for homeSide, 624 - y for the other.
            int toGoal = getTeam() == Match.instance.homeSide ? getY() : 624 - getY();
            if (toGoal < 78)
              if (getX() < 110)
              {
                setVelocity(1, 0, 0);
                setState((byte)1);
              } else if (getX() > 330)
              {
                setVelocity(-1, 0, 0);
                setState((byte)1);
              } else if (getX() < 165)
                shoot(ball, 165 - ball.getX() + (SoccerScreen.randomIndex(4) > 0 ? 1 : 0) * 118, getVelY() * Math.abs(toGoal), true);
              else if (getX() > 275)
                shoot(ball, 275 - ball.getX() - (SoccerScreen.randomIndex(4) > 0 ? 1 : 0) * 114, getVelY() * Math.abs(toGoal), true);
              else if (Math.abs(otherTeam.getPlayer((byte)10).getX() - getX()) < 10) {
                // With the opposing keeper within 10 units horizontally, a holder within 36 of 220
                // steps sideways away from 220. Otherwise it shoots toward x 171 or 269 and toward
                // the end given by the half it stands in.
                if (Math.abs(getX() - 220) < 36)
                {
                  setVelocity(getX() - 220 == 0 ? 1 : getX() - 220, 0, 0);
                  setState((byte)1);
                }
                else
                {
                  shoot(ball, (ball.getX() > 220 ? 171 : 269) - getX(), (getY() - 312 <= 0 ? 0 : 624) - getY(), true);
                }
              }
              else
                shoot(ball, getVelX(), getVelY(), true);
          }
          else
          {
            moveToward(targetX((byte)2), targetY((byte)2));
          } } else moveToward(targetX((byte)0), targetY((byte)0));
        break;
      // Codes ending in 3. The holder walks to its placement 2 spot while that spot is still
      // further toward the end it attacks, then passes softly. Teammates head to placement 2.
      // Defenders chase a ball within squared distance 7744 or else return to placement 0.
      case 3:
      case 13:
      case 23:
      case 33:
      case 43:
        if (ball.getTeam() == getTeam()) {
          if (ball.getSlot() == getIndex()) {
            int rowY = targetY((byte)2); boolean behind = false;
            if (getTeam() == Match.instance.homeSide) {
              if (rowY < getY()) behind = true;
            } else if (rowY > getY()) behind = true;

            if (behind)
            {
              setVelocity(deadZone(targetX((byte)2) - getX()), rowY - getY(), 0);
              setState((byte)1);
            } else {
              pass(ball, true);
            }
          }
          else {
            moveToward(targetX((byte)2), targetY((byte)2));
          }
        } else if (this.ballDistance < 7744)
          moveToward(ball.getX(), ball.getY());
        else
          moveToward(targetX((byte)0), targetY((byte)0));
        break;
      // Other codes leave the current motion unchanged.
      default:
        break;
      }
  }
}
