package net.galbenix.mod;

import java.lang.reflect.InvocationTargetException;

import net.fabricmc.loader.impl.launch.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * The jobs that rest on the mod's mixins. Each runs in MixinScenarios, loaded through the start's
 * game loader, where the served Mixin library has applied magicdrive.mixins.json.
 */
class MixinJobsTest {

    private static void run(String scenario) throws Throwable {
        Class<?> scenarios = Class.forName("net.galbenix.mod.MixinScenarios", true, StandInLauncher.gameLoader());
        try {
            scenarios.getMethod(scenario).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Test
    void aFenceBesideTheTopOfASailConnectsToIt() throws Throwable {
        run("fenceConnectsToTheTopOfASail");
    }

    @Test
    void theCannonRecipeIsFoundOnlyWithEnableCannonsOn() throws Throwable {
        run("cannonRecipeFollowsEnableCannons");
    }

    @Test
    void anExplosionNextToAMovingShipMakesItBeginStopping() throws Throwable {
        run("explosionNextToAMovingShipStopsIt");
    }

    @Test
    void aShipBetweenAMobAndAPlayerBlocksTheMobsSight() throws Throwable {
        run("shipBlocksAMobsSight");
    }

    @Test
    void aPlayerLandingOnAShipBarrierKeepsTheFallSpeed() throws Throwable {
        run("landingOnAShipBarrierKeepsTheFallSpeed");
    }

    @Test
    void withTheGuardOnAnEndermanDoesNotTakeGravel() throws Throwable {
        run("guardedEndermanDoesNotTakeGravel");
    }

    @Test
    void aLitCampfireCarriedOnAShipCatchesUpWhenPutBack() throws Throwable {
        run("campfireOnAShipCatchesUpWhenPutBack");
    }

    @Test
    void aCatNamedGizmoGetsItsGoalAndTurnsRed() throws Throwable {
        run("catNamedGizmoTurnsRed");
    }
}
