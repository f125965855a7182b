/*
 * Tests ReportRenderer and BirtEngineManager directly, without requests. BeforeAll runs the design
 * once into target/renderer/report.rptdocument and opens it as the shared document. The Order(1)
 * tests render that document to HTML, PDF, DOCX, XLSX and postscript, and list and export its
 * result sets. The Order(2) test checks per-VDC engines and restart after shutdown. It closes the
 * shared document and reopens a new one so AfterAll still has an open document to close.
 */
package com.velnevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.ibm.icu.util.ULocale;

/**
 * The order is required because the Order(2) test shuts the engines down and replaces the shared
 * document.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReportRendererTest {
    static final Path dir = Paths.get("target/renderer");
    static ReportRenderer renderer;
    static IReportDocument document;

    @BeforeAll
    static void runDesign() throws Exception {
        Files.createDirectories(dir);
        // openReportDesign takes a file path, so the classpath resource is copied out first,
        // replacing any copy from an earlier run.
        Files.copy(ReportRendererTest.class.getResourceAsStream("/report.rptdesign"), dir.resolve("report.rptdesign"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        renderer = new ReportRenderer("Default", "Default");
        IReportEngine engine = BirtEngineManager.getInstance().getReportEngine("Default", "Default");
        IRunTask task = engine.createRunTask(engine.openReportDesign(dir.resolve("report.rptdesign").toString()));
        task.setParameterValue("title", "Renderer title");
        task.run(dir.resolve("report.rptdocument").toString());
        task.close();
        document = renderer.openReportDocument(dir.resolve("report.rptdocument").toString());
    }

    @AfterAll
    static void close() {
        document.close();
    }

    @Test
    @Order(1)
    void renderHtmlEmbedsImagesAndHonoursThePageRange() throws Exception {
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        // "1" limits the output to page 1.
        renderer.renderHtml(document, null, html, null, "1");
        String text = html.toString("UTF-8");
        // Images must be embedded as data URIs rather than linked files.
        assertTrue(text.contains("src=\"data:image/") && text.contains("Renderer title") && text.contains("Lima"), text);
    }

    @Test
    @Order(1)
    void renderPdfDocxXlsxAndOtherFormatsWriteTheirFiles() throws Exception {
        renderer.renderPdf(document, dir.resolve("r.pdf").toString(), null, null, null);
        assertTrue(ReportExecutionJobTest.pdfText(dir.resolve("r.pdf")).contains("Renderer title"));
        renderer.renderDocx(document, dir.resolve("r.docx").toString(), null, null, null);
        XWPFDocument docx = new XWPFDocument(new FileInputStream(dir.resolve("r.docx").toFile()));
        assertTrue(new XWPFWordExtractor(docx).getText().contains("Pune"));
        renderer.renderXlsx(document, dir.resolve("r.xlsx").toString(), null, null, null);
        assertTrue(sheetText(dir.resolve("r.xlsx")).contains("Oslo"));
        ByteArrayOutputStream postscript = new ByteArrayOutputStream();
        renderer.renderFormat(document, "postscript", null, postscript, null, null);
        // ISO-8859-1 maps each byte to one character, so the "%!PS" header is read exactly.
        assertTrue(postscript.toString("ISO-8859-1").startsWith("%!PS"));
    }

    static String sheetText(Path xlsx) throws Exception {
        XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(xlsx.toFile()));
        StringBuilder text = new StringBuilder();
        // Cell text from the first sheet is joined with spaces, row by row.
        workbook.getSheetAt(0).forEach(row -> row.forEach(cell -> text.append(cell.toString()).append(' ')));
        return text.toString();
    }

    @Test
    @Order(1)
    void resultSetsAreListedAndExported() throws Exception {
        assertEquals("<div style='display:none' id='ResultSetDiv'> <option value='default'>cityTable</option></div>"
                + "<div style='display:none' id='AvailableDiv'><option value='0'>city</option><option value='1'>amount</option></div>",
                renderer.buildResultSetOptions(document));
        // Column indexes {"1","0"} export amount before city, with a header line first. Pune has
        // no amount, so its row begins with the separator.
        assertEquals("amount;city\n10;Oslo\n20;Lima\n;Pune\n", renderer.exportDelimited(document, new String[] {"1", "0"}, ";"));
    }

    @Test
    @Order(2)
    void eachVdcHasItsEngineAndAllStartAgainAfterShutdown() throws Exception {
        BirtEngineManager manager = BirtEngineManager.getInstance();
        IReportEngine engine = manager.getReportEngine("Default", "Default");
        IReportEngine sales = manager.getReportEngine("Default", "Sales");
        // Repeated calls for the same pair return the cached engine instance.
        assertSame(sales, manager.getReportEngine("Default", "Sales"));
        // Each engine's resource path ends in the second argument's Resources folder.
        assertTrue(sales.getConfig().getResourcePath().endsWith("/Sales/Resources"));
        assertTrue(engine.getConfig().getResourcePath().endsWith("/Default/Resources"));
        assertSame(manager.getDesignEngine(), manager.getDesignEngine());
        assertNotNull(manager.getDesignEngine().newSessionHandle(ULocale.ENGLISH)
                .openDesign(dir.resolve("report.rptdesign").toString()).findParameter("title"));
        // The document is closed before shutdown, which leaves it unusable afterwards.
        document.close();
        manager.shutdownEngine();
        IReportEngine restarted = manager.getReportEngine("Default", "Default");
        // After shutdown a new engine instance is created on demand.
        assertNotSame(engine, restarted);
        IRunTask task = restarted.createRunTask(restarted.openReportDesign(dir.resolve("report.rptdesign").toString()));
        task.run(dir.resolve("again.rptdocument").toString());
        assertTrue(task.getErrors().isEmpty());
        task.close();
        // The shared field is reassigned so the AfterAll close has an open document.
        document = new ReportRenderer("Default", "Default").openReportDocument(dir.resolve("again.rptdocument").toString());
    }
}
