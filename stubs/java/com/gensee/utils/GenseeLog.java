// Stand-in for com.gensee.utils.GenseeLog of the GenSee live SDK, which no registry serves.
// RTLog only extends it and uses none of its members, so it is an empty class.
package com.gensee.utils;

public class GenseeLog {
}
