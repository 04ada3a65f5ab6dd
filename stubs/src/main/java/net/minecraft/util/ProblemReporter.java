// Stand-in for Minecraft's ProblemReporter (net.minecraft.util), written from the mod's callers.
package net.minecraft.util;

import org.slf4j.Logger;

import java.util.ArrayList;
import java.util.List;

/** Collects problems met while saving or loading. */
public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> { };

    void report(String problem);

    /** Keeps problems and logs them on close. */
    class Collector implements ProblemReporter {
        protected final List<String> problems = new ArrayList<>();

        @Override
        public void report(String problem) { problems.add(problem); }

        public boolean isEmpty() { return problems.isEmpty(); }

        public String getReport() { return String.join("\n", problems); }
    }

    class ScopedCollector extends Collector implements AutoCloseable {
        private final Logger logger;

        public ScopedCollector(Logger logger) { this.logger = logger; }

        @Override
        public void close() {
            if (!problems.isEmpty()) logger.warn("[{} problems]\n{}", problems.size(), getReport());
        }
    }
}
