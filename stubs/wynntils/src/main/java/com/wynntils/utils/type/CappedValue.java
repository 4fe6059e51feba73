// Stand-in for Wynntils' capped value: a current value and its maximum.
package com.wynntils.utils.type;

public record CappedValue(int current, int max) {
    public int getPercentageInt() {
        return max == 0 ? 0 : current * 100 / max;
    }
}
