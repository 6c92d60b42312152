/*
 * Holds one side's eleven Player objects and the twelve-entry roster they take names and stats
 * from, and turns the selected packed formation into position codes on those players. Static data
 * is loaded once by loadAssets and shared by every instance: country names, strengths and ratings
 * from country.bin, plus the body, slide, keeper and head sprite sheets with their frame sizes.
 * loadTeam reads one team's names and stats from data.bin and binds roster entries to slots
 * through setRosterIndex, which reapplies the formation. The match then drives the players through
 * kickoff, reset, movement and nearest-player queries, reading positions, modes and ball distances
 * from Player.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Formation {

    // Each formation packs the player count of every row into 4-bit nibbles, lowest nibble first.
    public static final short[] formations = {16435, 12370, 12355, 20545, 20530, 16465, 16450};
    private static String[] countryNames;
    private static byte[] countryStrengths;
    private static byte[][] countryRatings;
    private String[] playerNames;
    /**
     * The first index is a roster entry, 0 to 11. Stats 0 to 4 come from data.bin and stat 5 is
     * set to 0 on load. A stat 5 of 2 keeps the entry out of findNearestPlayer, findOpenPlayer and
     * the canSubstitute check.
     */
    public byte[][] playerStats;
    private byte teamIndex = -1;
    private byte kitIndex;
    /**
     * Index into formations. Only prevFormation and nextFormation change it, and both wrap over
     * all seven entries.
     */
    private byte formationIndex = 0;
    private byte score = 0;
    /**
     * Slots 0 to 9 are outfield and slot 10 is the keeper. Sizing, movement and kickoff all treat
     * slot 10 separately.
     */
    private Player[] players;
    /**
     * Cached result of the last findNearestPlayer call, or -1 when no slot qualified.
     */
    private byte nearestPlayer;
    public static Image headImage;
    public static Image keeperImage;
    public static Image bodyImage;
    public static Image slideImage;
    /**
     * Each frame size is a sheet size divided by that sheet's grid in loadAssets, then narrowed to
     * byte, so a frame must stay below 128 pixels to keep its value.
     */
    public static byte headWidth;
    public static byte headHeight;
    public static byte bodyWidth;
    public static byte bodyHeight;
    public static byte keeperWidth;
    public static byte keeperHeight;
    public static byte slideWidth;
    public static byte slideHeight;

    /**
     * Each part loads only once. country.bin holds one UTF string of 33 comma-separated names,
     * followed by four bytes per country: strength, then three rating bytes.
     */
    public static void loadAssets() {
        if (countryNames == null) {
            int countryCount = 33;
            countryNames = new String[countryCount];
            countryStrengths = new byte[countryCount];
            countryRatings = new byte[countryCount][3];
            try {
                DataInputStream input = new DataInputStream(SoccerMIDlet.instance.getClass().getResourceAsStream("/country.bin"));
                String namesData = input.readUTF();
                int index = 0;
                int delimiterIndex = 0;
                for (byte i = 0; i < 33; i++) {
                    // The last name has no trailing comma, so a missing delimiter takes the rest
                    // of the string.
                    delimiterIndex = namesData.indexOf(",", index);
                    if (delimiterIndex == -1) {
                        delimiterIndex = namesData.length();
                    }
                    countryNames[i] = namesData.substring(index, delimiterIndex);
                    // Stepping past the comma makes the next search start at the following name.
                    index = delimiterIndex + 1;
                    countryStrengths[i] = input.readByte();
                    countryRatings[i][0] = input.readByte();
                    countryRatings[i][1] = input.readByte();
                    countryRatings[i][2] = input.readByte();
                }
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Each sheet is cut into a fixed grid, given as columns by rows: body 18 by 3, slide 16 by
        // 3, keeper 22 by 1 and head 12 by 2.
        if (bodyImage == null) {
            bodyImage = SoccerMIDlet.loadImage("/body.png");
            bodyWidth = (byte) (bodyImage.getWidth() / 18);
            bodyHeight = (byte) (bodyImage.getHeight() / 3);
        }
        if (slideImage == null) {
            slideImage = SoccerMIDlet.loadImage("/slide.png");
            slideWidth = (byte) (slideImage.getWidth() / 16);
            slideHeight = (byte) (slideImage.getHeight() / 3);
        }
        if (keeperImage == null) {
            keeperImage = SoccerMIDlet.loadImage("/keeper.png");
            keeperWidth = (byte) (keeperImage.getWidth() / 22);
            keeperHeight = (byte) keeperImage.getHeight();
        }
        if (headImage == null) {
            headImage = SoccerMIDlet.loadImage("/head.png");
            headWidth = (byte) (headImage.getWidth() / 12);
            headHeight = (byte) (headImage.getHeight() / 2);
        }
    }

    /**
     * Every player gets team value 1 when isHome and 0 otherwise. applyFormation must run after
     * all eleven players exist because it writes their position codes. The kit then starts at 0
     * and is written to SoccerScreen.colors slot 0.
     */
    public Formation(boolean isHome) {
        this.players = new Player[11];
        for (byte i = 0; i < 11; i++) {
            this.players[i] = new Player((byte) 0, 0, 0, 0, true);
            this.players[i].squad = this;
            this.players[i].setTeam((byte) (isHome ? 1 : 0));
        }
        this.applyFormation();
        if (Formation.countryNames == null) {
            Formation.loadAssets();
        }
        this.ensureHeadLoaded();
        this.setKit((byte) 0, (byte) 0, true);
    }

    /**
     * The flags sheet is an 8 by 4 grid. The clip exposes one cell, and the sheet is shifted so
     * that cell lands at (x, y). For example, icon 13 is column 5, row 1, so the sheet is drawn at
     * x - 5w, y - h. Anchor 20 is TOP|LEFT. With rcEnabled, icon 5 draws the separate rcIcon image
     * instead.
     */
    public static void drawIcon(Graphics graphics, byte iconIndex, int x, int y, boolean withShadow) {
        int iconWidth = SoccerScreen.flagsImage.getWidth() / 8;
        int iconHeight = SoccerScreen.flagsImage.getHeight() / 4;
        if (withShadow) {
            graphics.drawImage(SoccerScreen.iconShadowImage, x + 1, y + 1, 20);
        }
        if (SoundStore.rcEnabled && iconIndex == 5) {
            graphics.drawImage(SoccerScreen.rcIcon, x, y, 20);
        } else {
            graphics.setClip(x, y, iconWidth, iconHeight);
            graphics.drawImage(SoccerScreen.flagsImage, x - iconIndex % 8 * iconWidth, y - iconIndex / 8 * iconHeight, 20);
            graphics.setClip(0, 0, 176, 208);
        }
    }

    public void ensureHeadLoaded() {
        if (Formation.headImage == null) {
        }
    }

    public void releasePlayers() {
        this.players = null;
    }

    public void tick() {
    }

    public void setFlagImage(Image image) {
    }

    /**
     * This decodes a position code from applyFormation: tens give the side, units the row. For
     * example, 21 gives "MC", 40 gives "RF" and 3 gives "LB"; 70 is the keeper.
     */
    public static String getPositionName(byte position) {
        String[] side = {"L", "M", "M", "M", "R"};
        String[] row = {"F", "C", "C", "B"};
        if (position == 70) {
            return "GK";
        }
        // Any code other than 70 must have tens 0 to 4 and units 0 to 3, or the array lookup
        // throws.
        StringBuffer buffer = new StringBuffer();
        buffer.append(side[position / 10]).append(row[position % 10]);
        return buffer.toString();
    }

    /**
     * With rcEnabled, country 5 is redirected to entry 32, the last of the 33 loaded.
     * getCountryName and loadTeam apply the same redirect.
     */
    public static byte getCountryRating(byte country, byte ratingIndex) {
        if (SoundStore.rcEnabled && country == 5) {
            country = 32;
        }
        return Formation.countryRatings[country][ratingIndex];
    }

    public static String getCountryName(byte country) {
        if (SoundStore.rcEnabled && country == 5) {
            country = 32;
        }
        return Formation.countryNames[country];
    }

    /**
     * data.bin holds one UTF string with 12 comma-separated names per team, followed by 5 stat
     * bytes per player, which is 60 bytes per team. Earlier teams are skipped by passing 12 commas
     * and 60 bytes each, so team 2 skips 24 names and 120 bytes. Slots 0 to 10 are then bound to
     * roster entries 0 to 10, leaving entry 11 unassigned. Failures are only printed.
     */
    public void loadTeam(byte teamIndex) {
        if (SoundStore.rcEnabled && teamIndex == 5) {
            teamIndex = 32;
        }
        this.teamIndex = teamIndex;
        this.playerNames = new String[12];
        this.playerStats = new byte[12][6];
        System.gc();
        try {
            DataInputStream input = new DataInputStream(SoccerMIDlet.instance.getClass().getResourceAsStream("/data.bin"));
            String teamsData = input.readUTF();
            int index = 0;
            int delimiterIndex = 0;
            for (byte i = 0; i < teamIndex; i++) {
                for (byte j = 0; j < 12; j++) {
                    index = teamsData.indexOf(",", index) + 1;
                }
                input.readFully(new byte[60]);
            }
            for (byte i = 0; i < 12; i++) {
                delimiterIndex = teamsData.indexOf(",", index);
                if (delimiterIndex == -1) {
                    delimiterIndex = teamsData.length();
                }
                this.playerNames[i] = teamsData.substring(index, delimiterIndex);
                for (byte j = 0; j < 5; j++) {
                    this.playerStats[i][j] = input.readByte();
                }
                // Stat 5 is not stored in the file and starts at 0 for every entry.
                this.playerStats[i][5] = 0;
                index = delimiterIndex + 1;
            }
            for (byte i = 0; i < 11; i++) {
                this.setRosterIndex(i, i);
            }
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTeamIndex(byte index) {
        this.teamIndex = index;
    }

    /**
     * The roster index wraps: -1 becomes 11 and 12 becomes 0, so stepping cycles through all
     * twelve entries. Only the first three stats reach the Player.
     */
    public void setRosterIndex(byte playerIndex, byte rosterIndex) {
        if (rosterIndex < 0) {
            rosterIndex = 11;
        } else if (rosterIndex >= 12) {
            rosterIndex = 0;
        }
        this.players[playerIndex].setRole(rosterIndex);
        this.players[playerIndex].setIndex(playerIndex);
        this.players[playerIndex].setStats(this.playerStats[rosterIndex][0], this.playerStats[rosterIndex][1], this.playerStats[rosterIndex][2]);
        // Each call reapplies the whole formation, so loadTeam's eleven calls reapply it eleven
        // times.
        this.applyFormation();
    }

    public byte getRosterIndex(byte playerIndex) {
        return this.players[playerIndex].getRole();
    }

    /**
     * The first index is a roster entry, as in loadTeam, not a slot.
     */
    public void setPlayerStat(byte playerIndex, byte statIndex, byte statValue) {
        this.playerStats[playerIndex][statIndex] = statValue;
    }

    public void movePlayersTo(byte placement, boolean instant) {
        // Only the ten outfield slots change, so the keeper in slot 10 keeps its placement.
        for (byte i = 0; i < 10; i++) {
            this.players[i].moveTo(placement, instant);
            // Instant moves leave mode 0. Otherwise mode 1 is set, which makes allPlayersIdle
            // return false.
            if (instant) {
                this.players[i].setMode((byte) 0);
                continue;
            }
            this.players[i].setMode((byte) 1);
        }
    }

    public byte getTeamIndex() {
        return this.teamIndex;
    }

    /**
     * The kit wraps into the range 0 to 2. It also picks the body sheet row in drawPlayer.
     */
    public void setKit(byte kit, byte teamIndex, boolean isUser) {
        if (kit < 0) {
            kit = 2;
        }
        if (kit >= 3) {
            kit = 0;
        }
        this.kitIndex = kit;
        SoccerScreen.colors[teamIndex] = kit;
    }

    public byte getKit() {
        return this.kitIndex;
    }

    public Player getPlayer(byte index) {
        return this.players[index];
    }

    public Image getFlagImage() {
        return SoccerScreen.flagsImage;
    }

    /**
     * The name follows the slot's role, which setRosterIndex sets to the roster entry, so names
     * follow roster swaps.
     */
    public String getPlayerName(byte playerIndex) {
        return this.playerNames[this.players[playerIndex].getRole()];
    }

    public byte getScore() {
        return this.score;
    }

    public void setScore(byte score) {
        this.score = score;
    }

    /**
     * Slot 10 uses the single-row keeper sheet. Other slots stack a head frame on a body frame.
     */
    public int getPlayerHeight(byte playerIndex) {
        if (playerIndex == 10) {
            return keeperHeight;
        }
        return headHeight + bodyHeight;
    }

    public int getPlayerWidth(byte playerIndex) {
        if (playerIndex == 10) {
            return keeperWidth;
        }
        return bodyWidth;
    }

    /**
     * Index -1 draws a preview figure from column 0 of the head and body sheets, centred on x with
     * its feet at y. Any other index delegates to that Player's draw. The final clip reset
     * restores the full 176 by 208 area.
     */
    public void drawPlayer(Graphics graphics, byte playerIndex, int x, int y) {
        if (playerIndex == -1) {
            graphics.setClip(x - headWidth / 2, y - bodyHeight - headHeight + 4, headWidth, headHeight);
            graphics.drawImage(Formation.headImage, x - headWidth / 2, y - bodyHeight - headHeight + 4, 20);
            graphics.setClip(x - bodyWidth / 2, y - bodyHeight, bodyWidth, bodyHeight);
            // The head overlaps the body by 4 pixels, and kitIndex selects the body row.
            graphics.drawImage(Formation.bodyImage, x - bodyWidth / 2, y - bodyHeight - this.kitIndex * bodyHeight, 20);
        } else {
            this.players[playerIndex].draw(graphics, x, y);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    public short getFormation() {
        return Formation.formations[this.formationIndex];
    }

    /**
     * Each outfield slot gets a position code of 10 * column + row. Column 0 is left, 2 centre and
     * 4 right, and row is the nibble's position. Slots fill row by row, and slot 10, left after the ten
     * outfield slots, always becomes the goalkeeper (70).
     */
    private void applyFormation() {
        byte row = 0;
        byte playerIndex = 0;
        short formation = Formation.formations[this.formationIndex];
        // For example, a nibble of 5 at row 1 starting at slot p gives codes 1, 11, 21, 31 and 41,
        // named LC, MC, MC, MC and RC. The nibble counts must sum to 10 so the closing keeper code
        // lands in slot 10.
        while (formation > 0) {
            byte count = (byte) (formation & 0xF);
            // The fall-through is required: 3 and 5 set the centre, then 4 and 5 set the inner
            // pair, then 2 to 5 set the outer pair. A count of 0 or above 5 assigns no codes but
            // still consumes its slots.
            switch (count) {
                case 1: {
                    this.players[playerIndex].setPositionCode((byte) (20 + row));
                    break;
                }
                case 3:
                case 5: {
                    this.players[playerIndex + count / 2].setPositionCode((byte) (20 + row));
                }
                case 4: {
                    if (count > 3) {
                        this.players[playerIndex + 1].setPositionCode((byte) (10 + row));
                        this.players[playerIndex + count - 2].setPositionCode((byte) (30 + row));
                    }
                }
                case 2: {
                    this.players[playerIndex].setPositionCode(row);
                    this.players[playerIndex + count - 1].setPositionCode((byte) (40 + row));
                    break;
                }
            }
            playerIndex += count;
            ++row;
            formation = (short) (formation >> 4);
        }
        this.players[playerIndex].setPositionCode((byte) 70);
    }

    /**
     * Wraps from 0 to the last entry, mirroring nextFormation.
     */
    public void prevFormation() {
        --this.formationIndex;
        if (this.formationIndex < 0) {
            this.formationIndex = (byte) (Formation.formations.length - 1);
        }
        this.applyFormation();
    }

    /**
     * This wraps across the seven formations and reassigns position codes at once.
     */
    public void nextFormation() {
        ++this.formationIndex;
        if (this.formationIndex >= Formation.formations.length) {
            this.formationIndex = 0;
        }
        this.applyFormation();
    }

    /**
     * Every slot returns instantly to state 0, mode 0 and placement 0. Only the team whose index
     * matches the user's side then has slots 0 and 1 placed: slot 0 at (220, 312), and slot 1 at
     * (242, 343) when the user is the home side or at (198, 280) otherwise.
     */
    public void resetPositions() {
        for (byte i = 0; i < 11; i++) {
            this.players[i].setState((byte) 0);
            this.players[i].setMode((byte) 0);
            this.players[i].moveTo((byte) 0, true);
        }
        if (this.getTeamIndex() == Match.instance.getTeam(Match.instance.userSide).getTeamIndex()) {
            this.players[0].setPosition(220, 312, 0);
            if (Match.instance.userSide == Match.instance.homeSide) {
                this.players[1].setPosition(242, 343, 0);
            } else {
                this.players[1].setPosition(198, 280, 0);
            }
        }
    }

    /**
     * side is 0 when Match's team 0 has this team index, and 1 otherwise. Home-side outfield
     * players start at y 332 with y velocity -1, and away players start at y 292 with velocity 1.
     * They line up at x 0, -20, ... -180, target x 264, and take mode 1. The keeper starts at
     * (220, 624) or (220, -624).
     */
    public void setupKickOff() {
        byte side = (byte) (Match.instance.getTeam((byte) 0).getTeamIndex() == this.getTeamIndex() ? 0 : 1);
        for (byte i = 0; i < 10; i++) {
            this.players[i].setPosition(-(i * 20), 312 + (side == Match.instance.homeSide ? 1 : -1) * 20, 0);
            this.players[i].setVelocity(0, (byte) (side == Match.instance.homeSide ? -1 : 1), 0);
            this.players[i].setTarget(264, 312 + (side == Match.instance.homeSide ? 1 : -1) * 20);
            this.players[i].setMode((byte) 1);
        }
        this.players[10].setPosition(220, (side == Match.instance.homeSide ? 1 : -1) * 624, 0);
        this.players[10].setVelocity(0, (byte) (side == Match.instance.homeSide ? -1 : 1), 0);
        this.stampTime();
    }

    public void stampTime() {
        for (byte i = 0; i < 11; i++) {
            // The clock is read once per player, so stamps within one call can differ slightly.
            this.players[i].resetTimers(System.currentTimeMillis());
        }
    }

    public boolean allPlayersIdle() {
        boolean idle = true;
        for (byte i = 0; i < 11; i++) {
            if (this.players[i].getMode() != 0) {
                idle = false;
                break;
            }
        }
        return idle;
    }

    /**
     * Scans all eleven slots, skipping excludeIndex and any slot whose roster entry has stat 5
     * equal to 2, and keeps the smallest ballDistance. The -1 starting value marks that none has
     * been found yet. Ties keep the lower slot because the comparison is strict. Distances come
     * from the last setBall call, and the result is -1 when nothing qualifies.
     */
    public byte findNearestPlayer(byte excludeIndex) {
        this.nearestPlayer = -1;
        int minDistance = -1;
        for (byte i = 0; i < 11; i++) {
            if (i != excludeIndex && this.playerStats[this.getRosterIndex(i)][5] != 2) {
                if (this.players[i].ballDistance < minDistance || minDistance == -1) {
                    minDistance = this.players[i].ballDistance;
                    this.nearestPlayer = i;
                }
            }
        }
        return this.nearestPlayer;
    }

    public byte getNearestPlayer() {
        return this.nearestPlayer;
    }

    /**
     * A slot qualifies when it lies ahead of the source along the source's velocity. That means,
     * on some axis, the sign of its offset is non-zero and equals the velocity on that axis, or it
     * is level on one axis while its offset sign on the other equals that axis's velocity. The
     * stat 5 filter then applies, and the smallest ballDistance wins. The result, or -1, is passed
     * to setLane on the source.
     */
    public void findOpenPlayer(byte sourceIndex) {
        byte targetIndex = -1;
        int minDistance = -1;
        for (byte i = 0; i < 11; i++) {
            byte deltaX = Player.sign(this.players[i].getX() - this.players[sourceIndex].getX());
            byte deltaY = Player.sign(this.players[i].getY() - this.players[sourceIndex].getY());
            if (i != sourceIndex && (deltaX != 0 && deltaX == this.players[sourceIndex].getVelX() || deltaY != 0 && deltaY == this.players[sourceIndex].getVelY() || deltaX == 0 && deltaY == this.players[sourceIndex].getVelY() || deltaY == 0 && deltaX == this.players[sourceIndex].getVelX())
                    && this.playerStats[this.getRosterIndex(i)][5] != 2 && (minDistance == -1 || this.players[i].ballDistance < minDistance)) {
                targetIndex = i;
                minDistance = this.players[i].ballDistance;
            }
        }
        this.players[sourceIndex].setLane(targetIndex);
    }

    /**
     * Refreshes every slot's ballDistance from the given Player, so the nearest and open searches
     * should run after this.
     */
    public void setBall(Player ball) {
        for (byte i = 0; i < 11; i++) {
            this.players[i].updateDistance(ball);
        }
    }

    /**
     * Marks the roster entries held by the eleven slots, then looks only at the first entry not
     * held. The result is false only when that entry has stat 5 equal to 2. After loadTeam that
     * entry is 11.
     */
    public boolean canSubstitute() {
        boolean[] available = new boolean[12];
        boolean canSubstitute = true;
        for (byte i = 0; i < 12; i++) {
            available[i] = true;
        }
        for (byte i = 0; i < 11; i++) {
            available[this.players[i].getRole()] = false;
        }
        for (byte i = 0; i < 12; i++) {
            if (!available[i]) {
                continue;
            }
            byte injuryStatus = this.getPlayerStat(i, (byte) 5);
            if (injuryStatus == 2) {
                canSubstitute = false;
                break;
            }
            break;
        }
        return canSubstitute;
    }

    public byte getPlayerStat(byte playerIndex, byte statIndex) {
        return this.playerStats[playerIndex][statIndex];
    }
}
