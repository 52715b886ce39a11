package com.dorrenix.smartbunny.reversi;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with the J2ME layer (javax.microedition, in stubs/) loaded inside the
 * sandbox: Robolectric leaves every javax class to the outer class loader, where MIDlet would
 * extend an Activity other than the one that App and Android use.
 */
public class MidletTestRunner extends RobolectricTestRunner {

	public MidletTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The builder is used only to read the default configuration's fields.
		InstrumentationConfiguration.Builder config = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		// Every field is passed through unchanged, so only shouldAcquire differs from the default.
		return new InstrumentationConfiguration(config.classNameTranslations, config.interceptedMethods,
				config.instrumentedPackages, config.instrumentedClasses, config.classesToNotAcquire,
				config.packagesToNotAcquire, config.classesToNotInstrument, config.packagesToNotInstrument,
				config.classesToNotInstrumentRegex) {
			@Override
			public boolean shouldAcquire(String name) {
				// J2ME classes are loaded inside the sandbox. Every other name follows
				// Robolectric's own rule.
				return name.startsWith("javax.microedition.") || super.shouldAcquire(name);
			}
		};
	}
}
