/*
 * Wraps the BIRT report engine held for one dc/vdc pair. Callers open a report document, then
 * either render it or pull data from its first result set. Rendering goes to HTML, PDF, DOCX, XLSX
 * or any named format, writing to a file name, a stream or both. Each render method creates a task
 * in the shared renderTask field, builds options, applies an optional page number and range,
 * renders, and closes the task in finally even when rendering throws. The extraction methods
 * return column names as hidden HTML option markup, or chosen columns as delimited text.
 */
package com.velnevia;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.EXCELRenderOption;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderContext;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.IDataExtractionTask;
import org.eclipse.birt.report.engine.api.IDataIterator;
import org.eclipse.birt.report.engine.api.IExtractionResults;
import org.eclipse.birt.report.engine.api.IImage;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IResultMetaData;
import org.eclipse.birt.report.engine.api.IResultSetItem;
import org.eclipse.birt.report.engine.api.PDFRenderOption;
import org.eclipse.birt.report.engine.api.RenderOption;

/**
 * Holds per-call state in fields, so one instance serves one call at a time; the engine is shared
 * per dc/vdc through BirtEngineManager.
 */
public class ReportRenderer {

    /**
     * Taken from BirtEngineManager once in the constructor and used by every method for tasks and
     * documents.
     */
    IReportEngine engine = null;
    /**
     * Replaced by each render call and closed in that call's finally block, so it refers to a
     * closed task afterwards.
     */
    IRenderTask renderTask = null;
    /**
     * Set by the PDF, DOCX, XLSX and generic render calls; renderHtml builds its options in a
     * local and leaves this field unchanged.
     */
    IRenderOption renderOption = null;

    public ReportRenderer(String dc, String vdc) {
        this.engine = BirtEngineManager.getInstance().getReportEngine(dc, vdc);
    }

    /**
     * Callers pass the returned document to the render and extraction methods below.
     */
    public IReportDocument openReportDocument(String documentPath) throws EngineException {
        return this.engine.openReportDocument(documentPath);
    }

    /**
     * outputPath and output are each optional and both may be given; pageNumber is a decimal
     * string and pageRange is handed to BIRT unparsed.
     */
    public void renderHtml(IReportDocument reportDocument, String outputPath, OutputStream output,
            String pageNumber, String pageRange) throws EngineException {
        // The task is created before the try, so a failure here has no task to close.
        this.renderTask = this.engine.createRenderTask(reportDocument);
        try {
            IRenderOption options = new RenderOption();
            HTMLRenderOption htmlOptions = new HTMLRenderOption(options);
            htmlOptions.setOutputFormat("html");
            if (output != null) {
                htmlOptions.setOutputStream(output);
            }
            if (outputPath != null) {
                htmlOptions.setOutputFileName(outputPath);
            }
            // With pagination off, the HTML comes out as one continuous page unless a page number
            // or range below narrows it.
            htmlOptions.setHtmlPagination(false);
            htmlOptions.setImageDirectory(AppConfig.IMG_PATH);
            // The base image URL is the general-share_url setting plus "/images": a setting of X
            // gives X/images. The setting must be present, or toString throws before rendering
            // starts.
            htmlOptions.setBaseImageURL(AppConfig.allConfiguration.get("general-share_url").toString() + "/images");
            htmlOptions.setSupportedImageFormats("BMP;GIF;JPG;PNG");
            // Embeddable output is an HTML fragment meant to sit inside another page.
            htmlOptions.setEmbeddable(true);

            // embed images as base64 data URIs instead of linking to files
            htmlOptions.setImageHandler(new HTMLServerImageHandler() {

                // Called by BIRT for each image. A context that is not an HTMLRenderContext goes
                // to the superclass temp-image handling; otherwise the image becomes a data URI.
                @Override
                protected String handleImage(IImage image, Object context, String plainImageId, boolean needMap) {
                    String imageURI = null;
                    if (context == null
                            || !(context instanceof HTMLRenderContext)) {
                        imageURI = super.handleTempImage(image, plainImageId, needMap);
                    } else {
                        HTMLRenderContext imageContext = (HTMLRenderContext) context;
                        String baseImageURL = imageContext.getBaseImageURL();
                        String imageDirectory = imageContext
                                .getImageDirectory();

                        // Without a base URL and an image directory, the image gets a null URI and
                        // nothing is written to disk.
                        if (baseImageURL == null || baseImageURL.length() == 0
                                || imageDirectory == null || imageDirectory.length() == 0) {
                            log.log(Level.SEVERE, "imageURL or ImageDIR is not set!");
                            return null;
                        }

                        // A unique name in the image directory keeps concurrent renders from
                        // writing to the same temporary file.
                        String imageName = createUniqueFileName(imageDirectory, plainImageId,
                                image.getExtension());
                        File file = new File(imageDirectory, imageName);
                        try {
                            // The image is written to disk, read back into bytes, base64-encoded
                            // and the file deleted. A PNG, for example, yields
                            // "data:image/png;base64," followed by the encoded bytes.
                            image.writeImage(file);
                            imageURI = "data:image/" + image.getExtension() + ";base64,"
                                    + new String(Base64.encodeBase64(Files.readAllBytes(file.toPath())));
                            file.delete();
                        } catch (IOException e) {
                            log.log(Level.SEVERE, e.getMessage(), e);
                        }
                    }
                    return imageURI;
                }

            });
            // Long.parseLong throws NumberFormatException for a non-numeric page; the finally
            // still closes the task.
            if (pageNumber != null) {
                // Both the page and range branches force left-to-right output before narrowing the
                // pages rendered.
                htmlOptions.setHtmlRtLFlag(false);
                this.renderTask.setPageNumber(Long.parseLong(pageNumber));
            }
            // The range is applied after any page number, so both settings reach the task when
            // both are given.
            if (pageRange != null) {
                htmlOptions.setHtmlRtLFlag(false);
                this.renderTask.setPageRange(pageRange);
            }
            // Options must be set on the task before render, which writes to whichever file name
            // and stream were set.
            this.renderTask.setRenderOption(htmlOptions);
            this.renderTask.render();
        } finally {
            this.renderTask.close();
        }
    }

    /**
     * Same flow as renderHtml, but images go through BIRT's stock HTMLServerImageHandler instead
     * of the inline data URI handler.
     */
    public void renderPdf(IReportDocument reportDocument, String outputPath, OutputStream output,
            String pageNumber, String pageRange) throws EngineException {
        this.renderTask = this.engine.createRenderTask(reportDocument);
        try {
            this.renderOption = new RenderOption();
            PDFRenderOption options = new PDFRenderOption(this.renderOption);
            options.setSupportedImageFormats("PNG;GIF;JPG;BMP");
            options.setOutputFormat("pdf");
            // The stock handler is used here because PDF output carries its images itself, with no
            // data URIs needed.
            options.setImageHandler(new HTMLServerImageHandler());

            if (outputPath != null) {
                options.setOutputFileName(outputPath);
            }
            if (output != null) {
                options.setOutputStream(output);
            }
            if (pageNumber != null) {
                this.renderTask.setPageNumber(Long.parseLong(pageNumber));
            }
            if (pageRange != null) {
                this.renderTask.setPageRange(pageRange);
            }
            this.renderTask.setRenderOption(options);
            this.renderTask.render();
        } finally {
            this.renderTask.close();
        }
    }

    /**
     * DOCX uses plain RenderOption fields with no format-specific option class.
     */
    public void renderDocx(IReportDocument reportDocument, String outputPath, OutputStream output,
            String pageNumber, String pageRange) throws EngineException {
        this.renderTask = this.engine.createRenderTask(reportDocument);
        try {
            this.renderOption = new RenderOption();
            this.renderOption.setOutputFormat("docx");
            if (outputPath != null) {
                this.renderOption.setOutputFileName(outputPath);
            }
            if (output != null) {
                this.renderOption.setOutputStream(output);
            }
            if (pageNumber != null) {
                this.renderTask.setPageNumber(Long.parseLong(pageNumber));
            }
            if (pageRange != null) {
                this.renderTask.setPageRange(pageRange);
            }
            this.renderTask.setRenderOption(this.renderOption);
            this.renderTask.render();
        } finally {
            this.renderTask.close();
        }
    }

    /**
     * XLSX rendering picks its emitter by id through a generic option, since EXCELRenderOption
     * alone only names the format.
     */
    public void renderXlsx(IReportDocument reportDocument, String outputPath, OutputStream output,
            String pageNumber, String pageRange) throws EngineException {
        this.renderTask = this.engine.createRenderTask(reportDocument);
        try {
            this.renderOption = new RenderOption();
            EXCELRenderOption options = new EXCELRenderOption(this.renderOption);
            options.setOutputFormat("xlsx");
            if (outputPath != null) {
                options.setOutputFileName(outputPath);
            }
            if (output != null) {
                options.setOutputStream(output);
            }
            // The emitter id names the exact emitter BIRT must load for xlsx, and the structured
            // header flag is that emitter's own option.
            options.setOption("emitterID", "uk.co.spudsoft.birt.emitters.excel.XlsxEmitter");
            options.setOption("ExcelEmitter.StructuredHeader", true);
            if (pageNumber != null) {
                this.renderTask.setPageNumber(Long.parseLong(pageNumber));
            }
            if (pageRange != null) {
                this.renderTask.setPageRange(pageRange);
            }
            this.renderTask.setRenderOption(options);
            this.renderTask.render();
        } finally {
            this.renderTask.close();
        }
    }

    /**
     * The format string goes to BIRT unchanged, so it must name an emitter format the engine
     * supports.
     */
    public void renderFormat(IReportDocument reportDocument, String format, String outputPath,
            OutputStream output, String pageNumber, String pageRange) throws EngineException {
        this.renderTask = this.engine.createRenderTask(reportDocument);
        try {
            this.renderOption = new RenderOption();
            this.renderOption.setOutputFormat(format);
            if (outputPath != null) {
                this.renderOption.setOutputFileName(outputPath);
            }
            if (output != null) {
                this.renderOption.setOutputStream(output);
            }
            if (pageNumber != null) {
                this.renderTask.setPageNumber(Long.parseLong(pageNumber));
            }
            if (pageRange != null) {
                this.renderTask.setPageRange(pageRange);
            }
            this.renderTask.setRenderOption(this.renderOption);
            this.renderTask.render();
        } finally {
            this.renderTask.close();
        }
    }

    /**
     * Only the first result set is read. With one set named ds and columns A and B, the result is
     * a hidden ResultSetDiv holding the option "default" labelled ds, then a hidden AvailableDiv
     * holding options 0 labelled A and 1 labelled B.
     */
    public String buildResultSetOptions(IReportDocument reportDocument) throws BirtException {
        // The data task is closed in finally on every path, including when extraction throws.
        IDataExtractionTask dataTask = this.engine.createDataExtractionTask(reportDocument);
        StringBuilder buffResult = new StringBuilder();
        IExtractionResults results = null;
        try {
            List<?> resultSets = dataTask.getResultSetList();

            buffResult.append("<div style='display:none' id='ResultSetDiv'> ");
            // With no result sets, the result is just the empty ResultSetDiv, opened and closed.
            if (resultSets != null && !resultSets.isEmpty()) {
                IResultSetItem resultSet = (IResultSetItem) resultSets.get(0);
                buffResult.append("<option value='default'>"
                        + resultSet.getResultSetName() + "</option></div>");
                // The set must be selected by name before extract, which then returns only its
                // data.
                dataTask.selectResultSet(resultSet.getResultSetName());

                // extract the data of the first result set
                results = dataTask.extract();
                IDataIterator dataIterator = null;
                if (results != null) {
                    // get iterator over result set
                    dataIterator = results.nextResultIterator();
                    if (dataIterator != null) {
                        // Get meta data
                        IResultMetaData meta = dataIterator.getResultMetaData();
                        // Option values are zero-based column indexes, which exportDelimited later
                        // takes back as its columns argument.
                        int numCols = meta.getColumnCount();
                        buffResult.append("<div style='display:none' id='AvailableDiv'>");
                        for (int i = 0; i < numCols; i++) {
                            // Column names go into the markup unescaped, exactly as the metadata
                            // returns them.
                            buffResult.append("<option value='" + i + "'>"
                                    + meta.getColumnName(i) + "</option>");
                        }
                        dataIterator.close();
                        buffResult.append("</div>");
                    }
                }

            } else {
                buffResult.append("</div>");
            }
        } finally {
            // closing the results closes their iterator too
            if (results != null) {
                results.close();
            }
            dataTask.close();
        }
        return buffResult.toString();
    }

    /**
     * columns holds zero-based column indexes as decimal strings, in output order. It expects at
     * least one result set, since get(0) on an empty list throws. With columns {"2","0"} and
     * separator ",", the header is "C,A" and each row is "c,a", each line ending in a newline.
     */
    public String exportDelimited(IReportDocument reportDocument, String[] columns,
            String separator) throws BirtException {

        StringBuilder buffResult = new StringBuilder();
        // delim starts empty and becomes separator after the first header name, so no separator
        // comes before the first name.
        String delim = "";

        IDataExtractionTask dataTask = this.engine.createDataExtractionTask(reportDocument);
        IExtractionResults results = null;
        try {
            List<?> resultSets = dataTask.getResultSetList();
            IResultSetItem resultSet = (IResultSetItem) resultSets.get(0);
            dataTask.selectResultSet(resultSet.getResultSetName());
            // extract the data of the first result set
            results = dataTask.extract();
            IDataIterator dataIterator = null;
            if (results != null) {
                dataIterator = results.nextResultIterator(); // get iterator over result set
                if (dataIterator != null) {
                    // Get meta data
                    IResultMetaData meta = dataIterator.getResultMetaData();

                    // header row with the selected column names
                    for (int i = 0; i < columns.length; i++) {
                        buffResult.append(delim);
                        delim = separator;
                        // A non-numeric entry in columns throws NumberFormatException here, ending
                        // the export through the finally block.
                        buffResult.append(meta.getColumnName(Integer.parseInt(columns[i])));
                    }

                    buffResult.append("\n");
                    while (dataIterator.next()) {
                        // Process one record at a time. You don't know you reached the
                        // last record until the next() method returns false.

                        for (int i = 0; i < columns.length; i++) {
                            try {
                                Object value = dataIterator.
                                        getValue(Integer.parseInt(columns[i]));
                                // A null cell is written as an empty string, so the column count
                                // per row stays the same.
                                if (value == null) {
                                    value = "";
                                }
                                // The separator follows every cell except the last selected
                                // column, so rows have no trailing separator.
                                if (i == columns.length - 1) {
                                    buffResult.append(value);
                                } else {
                                    buffResult.append(value + separator);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Every data row ends with a newline, including the last one.
                        buffResult.append("\n");
                    }

                    dataIterator.close();
                }
            }
        } finally {
            // closing the results closes their iterator too
            if (results != null) {
                results.close();
            }
            dataTask.close();
        }

        return buffResult.toString();
    }

}
