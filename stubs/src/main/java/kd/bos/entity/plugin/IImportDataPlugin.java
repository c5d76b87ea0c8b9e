// Stand-in for the host platform's import plug-in interface: the kind of plug-in an import form creates by name.
package kd.bos.entity.plugin;

public interface IImportDataPlugin {
}
