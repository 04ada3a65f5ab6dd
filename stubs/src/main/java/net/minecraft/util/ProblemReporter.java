// Stand-in for Minecraft's ProblemReporter (net.minecraft.util), written from the mod's callers.
package net.minecraft.util;

import org.slf4j.Logger;

/** Told about problems met while saving or loading. */
public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> { };

    void report(String problem);

    /** Logs each problem as a warning. */
    class ScopedCollector implements ProblemReporter {
        private final Logger logger;

        public ScopedCollector(Logger logger) { this.logger = logger; }

        @Override
        public void report(String problem) { logger.warn(problem); }
    }
}
