// Stand-in for Minecraft's FoodData: a player's hunger and saturation.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    /**
     * Adds saturation as given, while Minecraft's eat(int, float) scales it as a modifier by
     * nutrition.
     */
    public void eat(int nutrition, float saturation) {
        this.foodLevel = Math.max(0, Math.min(20, foodLevel + nutrition));
        this.saturationLevel = Math.max(0.0F, Math.min(foodLevel, saturationLevel + saturation));
    }

    public void eat(FoodProperties food) {
        eat(food.nutrition(), food.saturation());
    }
}
