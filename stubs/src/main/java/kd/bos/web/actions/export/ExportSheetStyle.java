// Stand-in for the host platform's ExportSheetStyle.
package kd.bos.web.actions.export;

public class ExportSheetStyle {
}
