// Stand-in for the host program's module interface: the host itself can't be had here.
package kz.gov.pki.osgi.layer.api;

public interface ModuleService {
    String process(String input, String parameters);
}
