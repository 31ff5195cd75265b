// Stand-in for Minecraft's ShapedRecipePattern: a width x height grid of ingredients read from pattern rows and a key.
package net.minecraft.world.item.crafting;

import java.util.Map;
import net.minecraft.core.NonNullList;

public final class ShapedRecipePattern {
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;

    private ShapedRecipePattern(int width, int height, NonNullList<Ingredient> ingredients) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
    }

    // Each row is one line of the grid; a space is an empty cell, any other character names its key entry.
    public static ShapedRecipePattern of(Map<Character, Ingredient> key, String... rows) {
        // Rows are used exactly as given here; Minecraft first trims blank outer rows and columns
        // from the pattern.
        int width = 0;
        for (String row : rows) {
            width = Math.max(width, row.length());
        }
        NonNullList<Ingredient> cells = NonNullList.withSize(width * rows.length, Ingredient.EMPTY);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                char c = rows[y].charAt(x);
                if (c != ' ') {
                    Ingredient ingredient = key.get(c);
                    if (ingredient == null) {
                        throw new IllegalArgumentException("Pattern references symbol '" + c + "' but it's not defined in the key");
                    }
                    cells.set(y * width + x, ingredient);
                }
            }
        }
        // Key symbols that no row uses pass silently here; Minecraft rejects such a key.
        return new ShapedRecipePattern(width, rows.length, cells);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public NonNullList<Ingredient> ingredients() {
        return ingredients;
    }
}
