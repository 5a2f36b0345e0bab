/*
 * Shares one SLF4J logger named after the module's package root.
 */
package kz.pelratec.sign.osgi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleLog {
    public static final Logger LOG = LoggerFactory.getLogger("kz.pelratec.sign");
}
