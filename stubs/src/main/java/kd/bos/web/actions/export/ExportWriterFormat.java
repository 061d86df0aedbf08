// Stand-in for the host platform's ExportWriterFormat.
package kd.bos.web.actions.export;

public class ExportWriterFormat {
}
