package com.obdelio.xml.schematron;

// Package-private.
interface Constants
{
    // No phase attribute or selected phase equal to "#DEFAULT" means selection
    // of a "default" phase, i.e. a phase in which only default patterns are
    // active.

    // Pattern with no phase attribute, thus belonging to "default" phase.
    public static final String DEFAULT_PHASE = "#DEFAULT";

    /**
     * The phase value selecting every pattern, whatever its phase, as Schematron's "#ALL".
     */
    public static final String ALL_PATTERNS = "#ALL";
}
