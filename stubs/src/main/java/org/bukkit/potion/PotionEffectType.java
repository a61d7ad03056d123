// Stand-in for the Bukkit API class org.bukkit.potion.PotionEffectType.
package org.bukkit.potion;

public abstract class PotionEffectType {
    /**
     * Only BLINDNESS exists here, unlike Bukkit's full set of effect types.
     */
    public static final PotionEffectType BLINDNESS = new PotionEffectType("BLINDNESS") { };

    private final String name;

    protected PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
