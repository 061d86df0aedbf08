// Stand-in for the host platform's ExportWriter.
package kd.bos.web.actions.export;

public class ExportWriter {
}
