/*
 * Holds one unit's combat numbers. initialize derives the maximum stats from kind and level plus
 * the bonuses of equipped items, and expLimit from level. addHp and addEnergy clamp the current
 * values into zero to maximum, and the restore methods fill them through that clamp. addExp rolls
 * experience over into the shared level counters in GameCanvas.memberLevels.
 */
package unnamed;

final public class UnitStats {

    public int currentHp;
    public int maxHp;
    public int energy;
    public int maxEnergy;
    public int attack;
    public int defense;
    public int speed;
    public int evasion;
    public int accuracy;
    public int critChance;
    public int luck;
    public int level;
    public boolean inParty = false;
    public int exp;
    public int expLimit;
    public int kind;
    public ItemList equipment;
    /**
     * Six entries each. initialize sets statuses[0] to 1, and copyFrom leaves both arrays alone.
     */
    public int[] statuses = new int[6];
    public int[] statusTurns = new int[6];
    public int pendingDamage = -1;
    public int poisonDamage;
    public int attackBoost;
    public int defenseBoost;
    public int pendingHeal;
    public int pendingEnergy;
    public boolean leveledUp = false;

    public UnitStats() {
        equipment = new ItemList(5);
    }

    /**
     * Only maximums and derived stats are written here; currentHp and energy are untouched, so a
     * fresh unit needs restoreHp and restoreEnergy to start full.
     */
    final public void initialize(int kind, int level) {
        this.level = level;
        this.kind = kind;

        // The sums run in order: hp, energy, attack, defense, speed, evasion, accuracy, crit,
        // luck. Null slots and items with id below 0 add nothing.
        int[] bonus = new int[9];

        Item e;
        for (int i = 0; i < equipment.count; i++) {
            if ((e = equipment.items[i]) != null && e.id > -1) {
                bonus[0] += e.hpBonus;
                bonus[1] += e.energyBonus;
                bonus[2] += e.attackBonus;
                bonus[3] += e.defenseBonus;
                bonus[4] += e.speedBonus;
                bonus[5] += e.evasionBonus;
                bonus[6] += e.accuracyBonus;
                bonus[7] += e.critBonus;
                bonus[8] += e.luckBonus;
            }
        }
        // Level 3 gives 3 * 16 = 48. Level 25 gives 3 * 676 = 2028, the same as the fixed value,
        // so the limit stops growing from level 25.
        if (this.level <= 25) {
            expLimit = 3 * ((this.level + 1) * (this.level + 1));
        } else {
            expLimit = 2028;
        }


        switch (this.kind) {
            case 0:
                // From level 100 the four main stats are flat values plus bonuses, ignoring level.
                // Kinds 1 and 2 follow the same pattern.
                if (level >= 100) {
                    maxHp = 5000 + bonus[0];
                    maxEnergy = 2000 + bonus[1];
                    attack = 2000 + bonus[2];
                    defense = 300 + bonus[3];
                } else {
                    // Level 10 with no equipment gives maxHp 500, maxEnergy 250, attack 300,
                    // defense 40.
                    maxHp = 300 + this.level * 20 + bonus[0];
                    maxEnergy = 100 + this.level * 15 + bonus[1];
                    attack = 200 + this.level * 10 + bonus[2];
                    defense = 30 + this.level + bonus[3];
                }

                speed = 5 + bonus[4];
                evasion = 5 + bonus[5];
                accuracy = 95 + bonus[6];
                critChance = 5 + bonus[7];
                luck = 5 + bonus[8];
                break;

            case 1:
                if (this.level >= 100) {
                    maxHp = 5000 + bonus[0];
                    maxEnergy = 2000 + bonus[1];
                    attack = 2000 + bonus[2];
                    defense = 300 + bonus[3];
                } else {
                    maxHp = 200 + this.level * 20 + bonus[0];
                    maxEnergy = 100 + this.level * 20 + bonus[1];
                    attack = 180 + this.level * 10 + bonus[2];
                    defense = 25 + this.level + bonus[3];
                }
                speed = 5 + bonus[4];
                evasion = 5 + bonus[5];
                accuracy = 98 + bonus[6];
                critChance = 10 + bonus[7];
                luck = 5 + bonus[8];
                break;
            case 2:
                if (this.level >= 100) {
                    maxHp = 5000 + bonus[0];
                    maxEnergy = 2000 + bonus[1];
                    attack = 2000 + bonus[2];
                    defense = 300 + bonus[3];
                } else {
                    maxHp = 200 + this.level * 20 + bonus[0];
                    maxEnergy = 100 + this.level * 20 + bonus[1];
                    attack = 150 + this.level * 10 + bonus[2];
                    defense = 20 + this.level + bonus[3];
                }
                speed = 5 + bonus[4];
                evasion = 5 + bonus[5];
                accuracy = 95 + bonus[6];
                critChance = 5 + bonus[7];
                luck = 5 + bonus[8];
                break;

            default:
                // Level 5 gives maxHp 4 * 100 = 400 and attack 80. Equipment bonuses are not added
                // here, and maxEnergy, defense and speed keep whatever values they held before.
                maxHp = 4 * ((this.level + 5) * (this.level + 5));
                attack = 40 + this.level * 8;
                evasion = 5;
                accuracy = 90;
                critChance = 5;
                luck = 5;
                break;
        }


        statuses[0] = 1;


    }

    /**
     * equipment is shared rather than copied. Status arrays, inParty, leveledUp and the boosts are
     * not copied.
     */
    final public void copyFrom(UnitStats source) {
        currentHp = source.currentHp;
        maxHp = source.maxHp;
        energy = source.energy;
        maxEnergy = source.maxEnergy;
        attack = source.attack;
        defense = source.defense;
        speed = source.speed;
        evasion = source.evasion;
        accuracy = source.accuracy;
        critChance = source.critChance;
        luck = source.luck;
        level = source.level;
        exp = source.exp;
        expLimit = source.expLimit;
        kind = source.kind;
        equipment = source.equipment;

    }

    /**
     * A negative amount works as damage and stops at 0. With maxHp 500, adding 50 to 480 gives
     * 500.
     */
    final public void addHp(int amount) {
        currentHp += amount;
        if (currentHp > maxHp) {
            currentHp = maxHp;
        }
        if (currentHp < 0) {
            currentHp = 0;
        }

    }

    final public void addEnergy(int amount) {
        energy += amount;
        if (energy > maxEnergy) {
            energy = maxEnergy;
        }
        if (energy < 0) {
            energy = 0;
        }
    }

    /**
     * Stops accumulating once this kind's level in memberLevels passes 100. Overflow past the limit
     * is discarded: with limit 12, adding 5 to 10 leaves 0, not 3. leveledUp is never cleared here.
     */
    final public void addExp(int amount) {
        // The test is strictly greater, so a level of exactly 100 still gains experience and can
        // move to 101.
        if (GameCanvas.memberLevels[kind] > 100) {
            return;
        }
        exp += amount;
        if (exp >= expLimit) {
            exp = 0;
            leveledUp = true;
            GameCanvas.memberLevels[kind]++;
        }
    }

    final public void restoreHp() {
        // Adding the full maximum always reaches the cap through addHp's clamp, whatever currentHp
        // was in the range 0 to maxHp.
        addHp(maxHp);
    }

    final public void restoreEnergy() {
        addEnergy(maxEnergy);
    }
}
