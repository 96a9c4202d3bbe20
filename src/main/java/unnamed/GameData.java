package unnamed;

/**
 * The constant tables of Sims Pets. Numbers are 20.12 fixed point where noted
 * (4096 = 1.0, 409600 = 100 %); "str" is a string id of the string tables 78-82.
 */
public interface GameData {
    /** Shop and inventory items: name str, category str, price, listed in the play screen,
     *  one-time flag bit (0 = counted item), count slot, location mask, goal. What using one does is
     *  Level.handleAction's and GameScreen's: 0-5 food in the bowl, 6 a bath (kind 10), 7 the comfy bed, 8 the
     *  bowl, 9 the fancy bowl, 10 the scratching post (kind 11), 15 the ball, 16 the frisbee (the toy), 17 the
     *  bathtub (kind 10), 19 tug of war (scene 2200), 20 brushing (scene 2300). */
    int[][] ITEMS = {
        {510, 163, 5, 1, 0, 0, -1, 0},
        {511, 163, 8, 1, 0, 1, -1, 0},
        {512, 163, 10, 1, 0, 2, -1, 0},
        {513, 163, 20, 1, 0, 3, -1, 0},
        {514, 163, 12, 1, 0, 4, -1, 0},
        {515, 163, 6, 1, 0, 5, -1, 0},
        {516, 165, 15, 1, 0, 6, 1, 0},
        {517, 164, 20, 0, 1, 0, 1, 0 << 16 | 1},
        {29, 164, 0, 0, 2, 0, 1, 0},
        {519, 164, 35, 0, 4, 0, -1, 0 << 16 | 2},
        {746, 164, 30, 1, 8, 0, 1, 0 << 16 | 4},
        {518, 206, 0, 0, 16, 0, -1, 0},
        {522, 206, 0, 0, 0, 8, -1, 0},
        {523, 206, 0, 0, 0, 9, -1, 0},
        {524, 206, 0, 0, 0, 10, -1, 0},
        {522, 206, 20, 1, 32, 0, -1, 1 << 16 | 1},
        {524, 206, 25, 1, 64, 0, -1, 1 << 16 | 2},
        {747, 165, 50, 1, 128, 0, 1, 3 << 16 | 1},
        {528, 165, 0, 0, 0, 0, -1, 0},
        {521, 206, 30, 1, 256, 0, -1, 2 << 16 | 1},
        {520, 165, 25, 1, 512, 0, -1, 0},
        {531, 206, 0, 0, 0, 0, -1, 0},
        {532, 163, 0, 0, 0, 5, -1, 0},
    };

    /** Shop categories: icon frame, label str (= the category of ITEMS). */
    int[][] CATEGORIES = {
        {0, 163},
        {1, 206},
        {2, 164},
        {3, 165},
    };

    /** Owner looks [stage][option]: sprite sheet or bank, option name str; -1 = no option. */
    int[][][] ownerLookTable = {
        {{40, 546}, {41, 547}, {-1, -1}, {-1, -1}},
        {{0, 548}, {1, 549}, {2, 550}, {3, 551}},
        {{42, 552}, {43, 553}, {42, 554}, {-1, -1}},
        {{0, 555}, {1, 556}, {2, 557}, {3, 558}},
    };

    /** Pet looks [species][row]: world sheet and species str, portrait sheet, then per colour its bank and str. */
    int[][][] petLookTable = {
        {{44, 540}, {46, 0}, {0, 542}, {1, 543}, {2, 544}, {3, 545}},
        {{45, 541}, {47, 0}, {0, 542}, {1, 543}, {2, 544}, {3, 545}},
    };

    /** Heading text of each creation stage of GridSelectScreen and StageSelectScreen. */
    int[] ownerStepHeadings = {392, 393, 394, 395, 396};
    int[] petStepHeadings = {397, 398, 399};

    /** Stage titles by stage; the trick name of skill id i (argument of script 121, PetGame.announceSkill). */
    int[][] titleTable = {
        {0, 0}, {560, 0}, {561, 0}, {562, 0}, {563, 620}, {564, 621}, {0, 622}, {0, 623}, {0, 624},
        {0, 625}, {0, 626}, {0, 627}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
    };

    /** Goal names [bit][group] (goal = group << 16 | 1 << bit): groups 0 and 1 are items to buy, 2 games to play
     *  with the pet (bit 0 buying the rope toy), 3 troubles to help it through (bit 0 buying the bathtub); every
     *  column ends with a value below 0, and every cell above it is a goal (PetGame counts them for string 203). */
    int[][] goalNames = {
        {570, 740, 742, 744},
        {571, 741, 576, 579},
        {745, -1, 577, 755},
        {-1, 0, 743, 581},
        {0, 0, -1, -1},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
    };

    /** Message str shown when a goal [bit][group] is completed (185 names the pet); 0 = none. */
    int[][] goalMessages = {
        {582, 583, 583, 582},
        {582, 583, 185, 185},
        {582, 0, 185, 185},
        {0, 0, 185, 185},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
    };

    /** Hint str shown the first time a hint flag [word][bit] is raised; -1 = none. */
    int[][] hintTexts = {
        {590, 591, -1, 592, -1, 753, 594, -1, 748, 749, -1, -1, 750, -1, -1, -1,
         598, 599, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 600, -1, -1},
        {601, 602, 751, -1, -1, -1, -1, 604, 605, 606, 607, -1, 754, -1, -1, 609,
         610, -1, -1, -1, -1, -1, 752, -1, -1, -1, -1, -1, -1, -1, -1, -1},
    };

    /** ITEMS given when a pet is created. */
    int[] startingItems = {0, 0, 1, 2, 22, -1};

    /** Goals put in the four goal slots when a pet is created. */
    int[] startingGoals = {0 << 16 | 1, 1 << 16 | 1, 2 << 16 | 1, 3 << 16 | 2, 0};

    /** Masks of flag bits that exclude each other. */
    int[] flagGroups = {0};

    /** Levels: unused, unused, coin reward, goals needed. */
    int[][] levelTable = {
        {0, 0, 0, 0},
        {0, 0, 0, 2},
        {0, 0, 20, 5},
        {0, 0, 40, 9},
        {0, 0, 60, 13},
        {0, 0, 100, -1},
    };

    /**
     * Plain integers, unlike the 20.12 thresholds of barColours.
     */
    int[] ageThresholds = {25, 50, 75, 100};

    /** Bar colour by level: threshold, colour. */
    int[][] barColours = {
        {25 << 12, 0xD03020},
        {50 << 12, 0xE0A020},
        {-1, 0x30B040},
    };

    /** Sound ids per category. */
    int[][] categorySounds = {
        {83, -1}, {84, -1}, {85, -1}, {86, -1}, {87, -1}, {88, -1},
        {90, -1}, {91, -1}, {92, -1}, {89, -1}, {90, -1}, {91, -1},
        {85, -1}, {86, -1}, {87, -1}, {88, -1},
    };

    /** Start sequence: first step, then the step after each step. */
    int[] startSteps = {3, -1, -1, 4, -1};

    /** Intro logos: image id (0 = colour only), fill colour; ends with -1. */
    int[][] introTable = {
        {3072, 0xFFFFFF},
        {3073, 0x000000},
        {-1, 0},
    };

    /** Locations: menu icon frame, name str, map resource, tileset resource. */
    int[][] LOCATIONS = {
        {3, 176, 94, 95},
        {4, 175, 96, 95},
    };

    /** Skills listed (the tricks): skill id, label str; ends with -1. Ids 0-3 are not tricks (Level.dispatchEvent
     *  and GameScreen read 0 as play, 1 and 3 as scold and praise, 2 as a wrong answer), 13 and 22 are the pet's
     *  manners (scolded, praised), 4 is known from the start. */
    int[][] SKILLS = {
        {4, 620}, {5, 621}, {6, 622}, {7, 623}, {8, 624}, {9, 625}, {10, 626}, {11, 627},
        {-1, -1},
    };

    /**
     * One row per skill id (27, as CitizenAgent.skills). Row i holds frame i.
     */
    int[][] SKILL_ICONS = {
        {0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {12}, {13}, {14}, {15},
        {16}, {17}, {18}, {19}, {20}, {21}, {22}, {23}, {24}, {25}, {26},
    };

    /** Arrow directions (0 up, 1 right, 2 down, 3 left) of each listed skill, and the pose of each step. */
    int[][] SKILL_ARROWS = {
        {2, -1}, {2, 1, -1}, {2, 3, 1, -1}, {2, 3, -1}, {0, 0, -1}, {1, 3, -1}, {2, 0, -1}, {0, 0, 0, -1},
    };
    /** The pose of each step is that of a trick (skill id; the pet's sequence 20 + id). */
    int[][] SKILL_ARROW_VALUES = {
        {4, -1}, {4, 5, -1}, {4, 7, 6, -1}, {4, 7, -1}, {8, 8, -1}, {8, 9, -1}, {4, 10, -1}, {8, 11, 11, -1},
    };

    /**
     * 409600 is 100 % in 20.12, the same FULL that CitizenAgent clamps to.
     */
    int[][] STAT_LIMITS = {{409600}};

    /** The pet's own actions, type and label str: the tricks it can be asked to do (skill ids, as SKILLS), and
     *  the answers to its deeds (1 scold, 3 praise; CitizenAgent lists the right one while a deed waits). */
    int[][] spawnTable = {
        {4, 620}, {5, 621}, {6, 622}, {7, 623}, {8, 624}, {9, 625}, {10, 626}, {11, 627}, {-1, -1},
    };
    /**
     * The two answers to a deed, 1 scold and 3 praise, ended by -1.
     */
    int[][] eventTable = {{1, 0}, {3, 0}, {-1, -1}};

    /** Need increments when eating each food (20.12). */
    int[][] foodEffects = {
        {40960, 81920, 8192}, {61440, 102400, 8192}, {20480, 40960, 40960},
        {81920, 163840, 20480}, {40960, 122880, 8192}, {122880, 20480, 8192},
    };

    /** Cheat key sequences (key masks, 0 ends). Key 5 is fire on the play screen, so no sequence ends with it:
     *  *#1 debug, *#2 all skills, *#3 *#4 *#0 *#6 *#7 halve need 3 0 1 2 4, #*3 #*4 #*0 #*6 #*7 fill them,
     *  *#8 render mode, *#9 all items, #*1 hints again. */
    int[] OPTION_DEBUG_INFO = {0x400, 0x800, 0x2, 0};
    /**
     * Bit n is digit key n, 0x400 is star and 0x800 is hash. 0x4 is key 2, 0x1 key 0, 0x200 key 9.
     * Key 5 would be 0x20.
     */
    int[] OPTION_MAX_SKILLS = {0x400, 0x800, 0x4, 0};
    /**
     * The name gives the need, the third key gives the digit: need 3 uses key 3 (0x8).
     */
    int[] OPTION_HALVE_STAT_3 = {0x400, 0x800, 0x8, 0};
    int[] OPTION_HALVE_STAT_0 = {0x400, 0x800, 0x10, 0};
    int[] OPTION_HALVE_STAT_1 = {0x400, 0x800, 0x1, 0};
    int[] OPTION_HALVE_STAT_2 = {0x400, 0x800, 0x40, 0};
    int[] OPTION_HALVE_STAT_4 = {0x400, 0x800, 0x80, 0};
    /**
     * The fill sequences swap the first two keys, #* instead of *#.
     */
    int[] OPTION_FILL_STAT_3 = {0x800, 0x400, 0x8, 0};
    int[] OPTION_FILL_STAT_0 = {0x800, 0x400, 0x10, 0};
    int[] OPTION_FILL_STAT_1 = {0x800, 0x400, 0x1, 0};
    int[] OPTION_FILL_STAT_2 = {0x800, 0x400, 0x40, 0};
    int[] OPTION_FILL_STAT_4 = {0x800, 0x400, 0x80, 0};
    /**
     * Key 8 (0x100).
     */
    int[] OPTION_RENDER_MODE = {0x400, 0x800, 0x100, 0};
    /**
     * Key 9 (0x200).
     */
    int[] OPTION_ADD_ITEMS = {0x400, 0x800, 0x200, 0};
    /**
     * #*1, listed above as hints again.
     */
    int[] OPTION_RESET = {0x800, 0x400, 0x2, 0};
    int[] OPTION_ADD_COINS = {0x400, 0x800, 0x2, 0};
    int[] OPTION_NEXT_SOUND = {0x400, 0x800, 0x2, 0};
    int[] OPTION_PLAY_ALL_SOUNDS = {0x400, 0x800, 0x8, 0};
}
