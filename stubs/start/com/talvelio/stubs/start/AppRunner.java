/*
 * Robolectric's runner, with one new sandbox (class loader) for each test method: the app keeps its
 * state in static fields, and every test starts it as a new process on a device would.
 */
package com.talvelio.stubs.start;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class AppRunner extends RobolectricTestRunner {
    public AppRunner( Class<?> testClass ) throws InitializationError {
        super( testClass );
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig( FrameworkMethod method ) {
        return new InstrumentationConfiguration.Builder( super.createClassLoaderConfig( method ) )
                .addInstrumentedPackage( "process." + method.getDeclaringClass().getName() + "." + method.getName() )
                .build();
    }
}
