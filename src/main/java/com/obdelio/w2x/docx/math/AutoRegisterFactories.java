package com.obdelio.w2x.docx.math;

// The simplest way to add a MathConverterFactory is to edit this class
// adding a MathConverterFactories.register() statement like this:
// MathConverterFactories.register(new MyMathConverterFactory());

final class AutoRegisterFactories
{
    /**
     * Factories registered later are consulted first, so additions placed after the built-in one
     * take precedence over it.
     */
    public static void registerAll()
    {
        // Register the built-in factory.
        // Register additional instances here.
        MathConverterFactories.register(new MathConverterFactoryImpl());
    }
}
