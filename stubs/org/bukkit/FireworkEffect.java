// Part of the stand-in for the Paper server: a firework effect and its builder.
package org.bukkit;

public record FireworkEffect(Type type, Color color, Color fade, boolean trail) {

    public enum Type { BALL_LARGE }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Type type;
        private Color color;
        private Color fade;
        private boolean trail;

        public Builder withColor(Color color) { this.color = color; return this; }
        public Builder withFade(Color fade) { this.fade = fade; return this; }
        public Builder with(Type type) { this.type = type; return this; }
        public Builder trail(boolean trail) { this.trail = trail; return this; }
        /**
         * Builds with no color set, unlike Bukkit, which throws IllegalArgumentException.
         */
        public FireworkEffect build() { return new FireworkEffect(type, color, fade, trail); }
    }
}
