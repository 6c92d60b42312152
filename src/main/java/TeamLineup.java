/*
 * Holds one side's eleven players and builds their sprites from the packed "/res.bin" resources.
 * The constructor creates the players and gives them formation codes. It also loads the shared
 * static data once: the country table, the head frames and the body sheet. loadPlayers reads one
 * country's twelve-man squad and puts the first eleven into slots. loadBodies crops running,
 * sliding and keeper frames for the current kit, and it must run before match drawing. The static
 * images are shared by every instance; release clears them so that the next constructor reloads
 * them. The match-time methods read MatchCanvas.instance and need it to be set.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TeamLineup {
  // Formations: each nibble, lowest first, is the player count of one line from forwards to defenders.
  public static final short[] formations = {0x4033, 0x3052, 0x3043, 0x5041, 0x5032, 0x4051, 0x4042};
  /**
   * Country tables for 33 entries, indexed by country id 0..32 and filled once by loadCountries;
   * the colour table holds red, green and blue bytes.
   */
  private static String[] countryNames;
  private static byte[] countryIds;
  private static byte[][] countryColors;
  /**
   * Squad of twelve, loaded by loadPlayers; a player's role value indexes these arrays, so at most
   * eleven of the twelve can be on the field.
   */
  private String[] playerNames;
  /**
   * Five bytes per squad member: bytes 0..2 go to setKick, byte 3 picks the head and body image
   * row, and byte 4 picks the group of three head columns.
   */
  private byte[][] playerStats;
  private byte teamId;
  private byte kit;
  private byte formationIndex;
  private byte tactic;
  private Player[] players;
  /**
   * Result of the last findClosest call, returned again by getClosest.
   */
  private byte selected;
  public static Image[][] headImages;
  /**
   * Indexed [row][frame]: frames 0..4 come from the body sheet and frames 5..9 from the slide
   * sheet, all cut from the sheet row for the current kit.
   */
  public Image[][] bodyImages;
  public Image[][] keeperImages;
  public Image[][] extraImages;
  public Image shadowImage;
  public Image[] shadowImages;
  public Image ballImage;
  /**
   * Kept after construction so that initShadows and loadBodies can cut frames for any kit later.
   */
  private static Image bodySheet;
  private static byte headWidth;
  private static byte headHeight;
  private static byte bodyWidth;
  private static byte bodyHeight;
  private byte slideWidth;
  private byte slideHeight;
  private byte keeperWidth;
  private byte keeperHeight;

  /**
   * Order matters here: setKit calls initShadows, which reads headImages and bodySheet, so both
   * must be loaded first.
   */
  TeamLineup(boolean phantom) {
    tactic = (byte)0;
    teamId = (byte)-1;
    formationIndex = (byte)0;
    players = new Player[11];
    for (int i = 0; i < 11; i++) {
      // Slot 10 is the keeper; its Player is created with 70, the same code that layoutPlayers
      // gives the last slot.
      if (i == 10) {
        players[i] = new Player((byte)70, 0, 0, 0, true);
      } else {
        players[i] = new Player((byte)0, 0, 0, 0, true);
      }
      players[i].setTeam((byte)(phantom ? 1 : 0));
    }
    layoutPlayers();
    if (countryNames == null) {
      loadCountries();
    }
    if (bodySheet == null) {
      byte[] imageBytes = SoccerMIDlet.readResource(SoccerMIDlet.instance, "/res.bin", "body.png");
      bodySheet = Image.createImage(imageBytes, 0, imageBytes.length);
      // The body sheet is a grid of 10 columns by 3 rows; each row is one kit, matching the 0..2
      // range that setKit keeps.
      bodyWidth = (byte)(bodySheet.getWidth() / 10);
      bodyHeight = (byte)(bodySheet.getHeight() / 3);
    }
    loadHeads();
    setKit((byte)0, (byte)0, true);
  }

  public static void loadCountries() {
    // Runs only once per process, because release does not clear countryNames.
    if (countryNames == null) {
      countryNames = new String[33];
      countryIds = new byte[33];
      countryColors = new byte[33][3];
      try {
        ByteArrayInputStream memoryStream = new ByteArrayInputStream(SoccerMIDlet.readResource(SoccerMIDlet.instance, "/res.bin", "country.bin"));
        DataInputStream stream = new DataInputStream(memoryStream);
        // The data is one UTF string of comma-separated names, followed by four bytes per country
        // (id, then red, green, blue), read in the same loop so that name i matches byte group i.
        String list = stream.readUTF();
        int index = 0;
        int delimiter = 0;
        for (int i = 0; i < 33; i++) {
          delimiter = list.indexOf(",", index);
          // The last name has no trailing comma, so it runs to the end of the string.
          if (delimiter == -1) {
            delimiter = list.length();
          }
          countryNames[i] = list.substring(index, delimiter);
          index = delimiter + 1;
          countryIds[i] = stream.readByte();
          countryColors[i][0] = stream.readByte();
          countryColors[i][1] = stream.readByte();
          countryColors[i][2] = stream.readByte();
        }
        memoryStream.close();
        stream.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  public void loadHeads() {
    if (headImages == null) {
      headImages = new Image[2][9];
      byte[] imageBytes = SoccerMIDlet.readResource(SoccerMIDlet.instance, "/res.bin", "head.png");
      Image sheet = Image.createImage(imageBytes, 0, imageBytes.length);
      headWidth = (byte)(sheet.getWidth() / 9);
      headHeight = (byte)(sheet.getHeight() / 2);
      for (byte i = 0; i < 2; i++) {
        for (byte j = 0; j < 9; j++) {
          // Each cell is cut out by drawing the whole sheet at a negative offset into a cell-sized
          // blank image. For example, cell [1][4] draws at (-4*headWidth, -headHeight).
          headImages[i][j] = DirectUtils.createImage(headWidth, headHeight, 0);
          DirectUtils.getDirectGraphics(headImages[i][j].getGraphics()).drawImage(sheet, -j * headWidth, -i * headHeight, 0, 0);
        }
      }
    }
  }

  public void release() {
    // Clears the static images as well, so every other TeamLineup loses them too until a new
    // instance is built; after this call, methods that read players fail.
    players = null;
    headImages = (Image[][])null;
    bodyImages = (Image[][])null;
    keeperImages = (Image[][])null;
    extraImages = (Image[][])null;
    bodySheet = null;
  }

  public void initShadows() {
    // Used as the head image when drawPlayer(-1) draws a preview before the real frames exist.
    shadowImage = headImages[0][0];
    shadowImages = new Image[3];
    for (byte i = 0; i < 3; i++) {
      shadowImages[i] = DirectUtils.createImage(bodyWidth, bodyHeight, 0);
      // Takes column 0 of each of the three kit rows, so shadowImages[kit] previews any kit
      // without loading bodies.
      DirectUtils.getDirectGraphics(shadowImages[i].getGraphics()).drawImage(bodySheet, 0, -i * bodyHeight, 0, 0);
    }
  }

  public void loadBodies() {
    shadowImage = null;
    shadowImages = null;
    bodyImages = new Image[2][10];
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 2; j++) {
        bodyImages[j][i] = DirectUtils.createImage(bodyWidth, bodyHeight, 0);
        // Row j uses sheet columns j*5 to j*5+4, and the kit selects the sheet row. For example,
        // with kit 2, bodyImages[1][3] comes from column 8, row 2. A later kit change does not
        // re-crop, so call loadBodies again after one.
        DirectUtils.getDirectGraphics(bodyImages[j][i].getGraphics()).drawImage(bodySheet, -(j * bodyWidth * 5 + i * bodyWidth), -(kit * bodyHeight), 0, 0);
      }
    }
    byte[] imageBytes = SoccerMIDlet.readResource(SoccerMIDlet.instance, "/res.bin", "slide.png");
    Image sheet = Image.createImage(imageBytes, 0, imageBytes.length);
    slideWidth = (byte)(sheet.getWidth() / 10);
    slideHeight = (byte)(sheet.getHeight() / 3);
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 2; j++) {
        // Slide frames take slots 5..9, which matches the +5 that slotIndex adds in state 2.
        int idx = i + 5;
        bodyImages[j][idx] = DirectUtils.createImage(slideWidth, slideHeight, 0);
        DirectUtils.getDirectGraphics(bodyImages[j][idx].getGraphics()).drawImage(sheet, -(j * slideWidth * 5 + i * slideWidth), -(kit * slideHeight), 0, 0);
      }
    }
    byte[] keeperBytes = SoccerMIDlet.readResource(SoccerMIDlet.instance, "/res.bin", "keeper.png");
    Image keeperSheet = Image.createImage(keeperBytes, 0, keeperBytes.length);
    // Six keeper frames sit in one row; keeperImages[i][j] is frame i*3+j, so row 1 holds frames
    // 3..5.
    keeperWidth = (byte)(keeperSheet.getWidth() / 6);
    keeperHeight = (byte)keeperSheet.getHeight();
    keeperImages = new Image[2][3];
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < 3; j++) {
        keeperImages[i][j] = DirectUtils.createImage(keeperWidth, keeperHeight, 0);
        DirectUtils.getDirectGraphics(keeperImages[i][j].getGraphics()).drawImage(keeperSheet, -((i * 3 + j) * keeperWidth), 0, 0, 0);
      }
    }
  }

  public void setBall(Image ball) {
    ballImage = ball;
  }

  public static String positionName(byte idx) {
    String[] sides = {"L", "M", "M", "M", "R"};
    String[] lines = {"F", "C", "C", "B"};
    if (idx == 70) {
      return "GK";
    }
    return sides[idx / 10] + lines[idx % 10];
  }

  public static byte countryRed(byte id) {
    // With SoundStore.rcEnabled set, id 5 is read as entry 32; each country accessor and
    // loadPlayers apply the same swap.
    if (SoundStore.rcEnabled && id == 5) {
      id = 32;
    }
    return countryColors[id][0];
  }

  public static byte countryGreen(byte id) {
    if (SoundStore.rcEnabled && id == 5) {
      id = 32;
    }
    return countryColors[id][1];
  }

  public static byte countryBlue(byte id) {
    if (SoundStore.rcEnabled && id == 5) {
      id = 32;
    }
    return countryColors[id][2];
  }

  public static String countryName(byte id) {
    if (SoundStore.rcEnabled && id == 5) {
      id = 32;
    }
    return countryNames[id];
  }

  public void loadPlayers(byte id) {
    if (SoundStore.rcEnabled && id == 5) {
      id = 32;
    }
    // The stored team id is the swapped one, so a later getTeam returns 32, not 5.
    teamId = id;
    playerNames = new String[12];
    playerStats = new byte[12][5];
    // Asks for a collection before the whole data.bin resource is read into memory.
    System.gc();
    ByteArrayInputStream memoryStream;
    DataInputStream stream;
    try {
      memoryStream = new ByteArrayInputStream(SoccerMIDlet.readResource(SoccerMIDlet.instance, "/res.bin", "data.bin"));
      stream = new DataInputStream(memoryStream);
      String list = stream.readUTF();
      int index = 0;
      int delimiter = 0;
      // Skips earlier teams: each has twelve comma-ended names in the string and 60 stat bytes (12
      // × 5) in the stream. Team 3, for example, skips 36 names and 180 bytes.
      for (int i = 0; i < id; i++) {
        for (int j = 0; j < 12; j++) {
          delimiter = list.indexOf(",", index);
          index = delimiter + 1;
        }
        stream.skip(60L);
      }
      for (int i = 0; i < 12; i++) {
        delimiter = list.indexOf(",", index);
        if (delimiter == -1) {
          delimiter = list.length();
        }
        playerNames[i] = list.substring(index, delimiter);
        for (int j = 0; j < 5; j++) {
          playerStats[i][j] = stream.readByte();
        }
        index = delimiter + 1;
      }
      // Only slots 0..10 are filled; squad member 11 starts on the bench.
      for (byte k = 0; k < 11; k++) {
        assignPlayer(k, k);
      }
      memoryStream.close();
      stream.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void setTeam(byte id) {
    teamId = id;
  }

  public void assignPlayer(byte slot, byte id) {
    // Wraps out-of-range ids so that stepping past either end cycles: -1 becomes 11 and 12 becomes
    // 0.
    if (id < 0) {
      id = 11;
    } else if (id >= 12) {
      id = 0;
    }
    players[slot].setRole(id);
    players[slot].setKind(slot);
    players[slot].setKick(playerStats[id][0], playerStats[id][1], playerStats[id][2]);
    // Reapplies the formation codes after the slot's Player is changed.
    layoutPlayers();
  }

  public byte getPlayerId(byte slot) {
    return players[slot].getRole();
  }

  public boolean isFormationValid() {
    boolean[] available = new boolean[12];
    boolean result = true;
    for (byte i = 0; i < 12; i++) {
      available[i] = true;
    }
    for (byte i = 0; i < 11; i++) {
      byte num = players[i].getRole();
      // The lineup is valid only if every slot holds a distinct squad index in 0..11; a repeated
      // index makes it invalid.
      if (num < 0 || num >= 12 || !available[num]) {
        result = false;
        break;
      }
      available[num] = false;
    }
    return result;
  }

  public byte getTeam() {
    return teamId;
  }

  public void setKit(byte idx, byte forTeam, boolean draw) {
    // Wraps the kit through 0..2 so that stepping past either end cycles, and records it in
    // SoccerScreen.colors for the given team.
    if (idx < 0) {
      idx = 2;
    }
    if (idx >= 3) {
      idx = 0;
    }
    kit = idx;
    SoccerScreen.colors[forTeam] = idx;
    if (draw) {
      initShadows();
    }
  }

  public byte getKit() {
    return kit;
  }

  public Player getPlayer(byte idx) {
    return players[idx];
  }

  public Image getBall() {
    return ballImage;
  }

  public String getPlayerName(byte idx) {
    return playerNames[players[idx].getRole()];
  }

  public byte getTactic() {
    return tactic;
  }

  public void setTactic(byte who) {
    tactic = who;
  }

  public int getPlayerHeight(byte idx) {
    // -1 asks for a generic size from frame [0][0]; any other slot uses the same row and column
    // lookup as drawPlayer, so loadBodies must have run.
    if (idx == -1) {
      return headImages[0][0].getHeight() + bodyImages[0][0].getHeight();
    }
    return headImages[playerStats[players[idx].getRole()][3]][slotIndex(idx, true)].getHeight() + bodyImages[playerStats[players[idx].getRole()][3]][slotIndex(idx, false)].getHeight();
  }

  public int getPlayerWidth(byte idx) {
    if (idx == -1) {
      return bodyImages[0][0].getWidth();
    }
    return bodyImages[playerStats[players[idx].getRole()][3]][slotIndex(idx, false)].getWidth();
  }

  public void drawPlayer(Graphics screen, DirectGraphics direct, byte idx, int x, int y) {
    Image imgHead = null;
    Image imgBody = null;
    int headFlags = 0;
    int bodyFlags = 0;
    // -1 draws a preview: shadow frames if the heads or bodies are not cut yet, otherwise frame
    // [0][0]. It then borrows slot 0's flip flags.
    if (idx == -1) {
      if (headImages == null || bodyImages == null) {
        imgHead = shadowImage;
        imgBody = shadowImages[kit];
      } else {
        imgHead = headImages[0][0];
        imgBody = bodyImages[0][0];
      }
      idx = 0;
    } else if (idx == 10) {
      if (MatchCanvas.instance == null) {
        imgBody = keeperImages[0][slotIndex(idx, false)];
      } else {
        imgBody = keeperImages[MatchCanvas.instance.side == getTeam() ? 1 : 0][slotIndex(idx, false)];
      }
    } else {
      imgHead = headImages[playerStats[players[idx].getRole()][3]][slotIndex(idx, true)];
      imgBody = bodyImages[playerStats[players[idx].getRole()][3]][slotIndex(idx, false)];
    }
    // These values go to DirectGraphics.drawImage as its manipulation argument for each image.
    headFlags = players[idx].getSpeedCap(true);
    bodyFlags = players[idx].getSpeedCap(false);
    // Skips drawing when the anchor is out of range: x outside -w/2..128+w/2, or y outside
    // 11..128+body height+head height.
    if (x <= -imgBody.getWidth() / 2 || x >= 128 + imgBody.getWidth() / 2 || y <= 11 || y >= 128 + imgBody.getHeight() + (imgHead == null ? 0 : imgHead.getHeight())) {
      return;
    }
    int iw = imgBody.getWidth();
    int ih = imgBody.getHeight();
    // Both images are anchored bottom-centre; the head's anchor comes from the player's spin
    // adjustment, using the body's width and height.
    direct.drawImage(imgBody, x, y, Graphics.BOTTOM | Graphics.HCENTER, bodyFlags);
    if (imgHead != null) {
      direct.drawImage(imgHead, players[idx].adjustXForSpin(x, y, iw, ih), players[idx].adjustYForSpin(x, y, iw, ih), Graphics.BOTTOM | Graphics.HCENTER, headFlags);
    }
  }

  private byte slotIndex(byte idx, boolean head) {
    if (head) {
      // Head column = stats byte 4 × 3 + action type. For example, byte 4 = 2 and action type 1
      // gives column 7 of 9.
      return (byte)(playerStats[players[idx].getRole()][4] * 3 + players[idx].getActionType(true));
    } else if (idx == 10) {
      switch (players[idx].getState()) {
        case 0:
        case 1:
        case 4:
        case 5:
        case 6:
          return (byte)(players[idx].getActionCode() + players[idx].getActionType(false));
      }
      return 0;
    } else {
      switch (players[idx].getState()) {
        case 0:
          return (byte)(players[idx].getActionCode() + players[idx].getActionType(false));
        case 1:
          return (byte)(players[idx].getActionCode() + players[idx].getActionType(false));
        case 2:
          // State 2 moves into the slide frames, which start at column 5.
          return (byte)(players[idx].getActionCode() + 5 + players[idx].getActionType(false));
      }
    }
    return (byte)(players[idx].getActionCode() + players[idx].getActionType(false));
  }

  public short getFormationBits() {
    return formations[formationIndex];
  }

  // Gives each outfield player a role (side * 10 + line) from the current formation; the keeper gets 70.
  private void layoutPlayers() {
    // index is the next slot to fill, and level is the line number added to each code.
    byte index = 0;
    byte level = 0;
    short fm = formations[formationIndex];
    byte slice = 0;
    // Each nibble is consumed until none remain; a zero nibble fills no slot but still advances
    // level. For 0x4033: nibble 3 gives slots 0..2 the codes 0, 20, 40; the next 3 gives slots
    // 3..5 the codes 1, 21, 41; the 0 skips level 2; and 4 gives slots 6..9 the codes 3, 13, 33,
    // 43.
    while (fm > 0) {
      slice = (byte)(fm & 0xF);
      switch (slice) {
        case 2:
          players[index].setStamina(level);
          players[index + slice - 1].setStamina((byte)(40 + level));
          break;
        case 3:
        case 5:
          // Odd lines put a centre (20) in the middle and then fall through to set both wings;
          // only a line of 4 or 5 also sets the inner codes 10 and 30.
          players[index + slice / 2].setStamina((byte)(20 + level));
        case 4:
          if (slice > 3) {
            players[index + 1].setStamina((byte)(10 + level));
            players[index + slice - 2].setStamina((byte)(30 + level));
          }
          players[index].setStamina(level);
          players[index + slice - 1].setStamina((byte)(40 + level));
          break;
        case 1:
          players[index].setStamina((byte)(20 + level));
          break;
      }
      index += slice;
      fm >>= 4;
      level++;
    }
    // index is 10 here, since every formation's nibbles sum to ten.
    players[index].setStamina((byte)70);
  }

  public void prevFormation() {
    // Steps through formations and wraps at both ends, then re-derives every code.
    formationIndex -= (byte)1;
    if (formationIndex < 0) {
      formationIndex = (byte)(formations.length - 1);
    }
    layoutPlayers();
  }

  public void nextFormation() {
    formationIndex += (byte)1;
    if (formationIndex >= formations.length) {
      formationIndex = 0;
    }
    layoutPlayers();
  }

  public void resetPositions() {
    for (int i = 0; i < 11; i++) {
      players[i].setMode((byte)0);
      players[i].setState((byte)0);
      players[i].moveToFormation((byte)0, true);
    }
    // Only the team the human controls gets fixed spots for slots 0 and 1; slot 1's spot depends
    // on whether the human side equals the match's side field.
    if (getTeam() == MatchCanvas.instance.getTeam(MatchCanvas.instance.humanSide).getTeam()) {
      players[0].setPos(128, 192, 0);
      if (MatchCanvas.instance.humanSide == MatchCanvas.instance.side) {
        players[1].setPos(140, 211, 0);
      } else {
        players[1].setPos(115, 172, 0);
      }
    }
  }

  public void setupKickoff() {
    // who is 0 when this lineup is the match's team 0, and 1 otherwise.
    byte who = (byte)(MatchCanvas.instance.getTeam((byte)0).getTeam() == getTeam() ? 0 : 1);
    for (byte i = 0; i < 10; i++) {
      // Outfield players start off to the left at x = -20*i (slot 3 at -60), 20 above or below y
      // 192, facing and heading towards x 153.
      players[i].setPos(-(i * 20), 192 + (who == MatchCanvas.instance.side ? 1 : -1) * 20, 0);
      players[i].setDirs(0, (byte)(who == MatchCanvas.instance.side ? -1 : 1), 0);
      players[i].setTarget(153, 192 + (who == MatchCanvas.instance.side ? 1 : -1) * 20);
      players[i].setState((byte)1);
    }
    // The keeper starts at x 128 with y +384 or -384, by the same side test.
    players[10].setPos(128, (who == MatchCanvas.instance.side ? 1 : -1) * 384, 0);
    players[10].setDirs(0, (byte)(who == MatchCanvas.instance.side ? -1 : 1), 0);
    // Stamps every player's timers with the same current time so that their moves start together.
    startMoves();
  }

  public void moveAll(byte to, boolean force) {
    byte who = (byte)(MatchCanvas.instance.getTeam((byte)0).getTeam() == getTeam() ? 0 : 1);
    for (byte i = 0; i < 10; i++) {
      // Only slots 0..9 are moved and set to state 1; the keeper is left as it is.
      players[i].moveToFormation(to, force);
      players[i].setState((byte)1);
    }
  }

  public void startMoves() {
    for (byte i = 0; i < 11; i++) {
      players[i].resetTimers(System.currentTimeMillis());
    }
  }

  public boolean allStill() {
    boolean yes = true;
    for (byte i = 0; i < 11; i++) {
      // The lineup is still only when all eleven players are in mode 0.
      if (players[i].getMode() != 0) {
        yes = false;
        break;
      }
    }
    return yes;
  }

  public byte findClosest(byte exception) {
    selected = (byte)(-1);
    int smallestDistance = -1;
    for (byte j = 0; j < 11; j++) {
      // Picks the lowest getDistSq value, ignoring the excepted slot; a tie keeps the lower slot,
      // and -1 marks the first comparison.
      if (j != exception && (players[j].getDistSq() < smallestDistance || smallestDistance == -1)) {
        smallestDistance = players[j].getDistSq();
        selected = j;
      }
    }
    return selected;
  }

  public byte getClosest() {
    return selected;
  }

  public void chooseTarget(byte idx) {
    byte chosen = (byte)(-1);
    int smallestDistance = -1;
    for (byte j = 0; j < 11; j++) {
      // Each is the sign (-1, 0 or 1) of another player's offset from the passer on one axis.
      byte deltaX = Player.signOf(players[j].getPosX() - players[idx].getPosX());
      byte deltaY = Player.signOf(players[j].getPosY() - players[idx].getPosY());
      // A teammate qualifies if it lies ahead along either axis of the passer's facing. Among
      // those, the one with the smallest getDistSq value is chosen, and that value is the
      // candidate's own, not its distance from the passer.
      if (j != idx && (
        (deltaX != 0 && deltaX == players[idx].getDirX()) ||
        (deltaY != 0 && deltaY == players[idx].getDirY()) ||
        (deltaX == 0 && deltaY == players[idx].getDirY()) ||
        (deltaY == 0 && deltaX == players[idx].getDirX())) &&
        (smallestDistance == -1 || players[j].getDistSq() < smallestDistance)) {
        chosen = j;
        smallestDistance = players[j].getDistSq();
      }
    }
    // Stores -1 when no teammate qualifies.
    players[idx].setSlot(chosen);
  }

  public void applyPlayerState(Player stats) {
    for (byte i = 0; i < 11; i++) {
      // Passes the same Player to each of the eleven players' recordDistance.
      players[i].recordDistance(stats);
    }
  }

}
