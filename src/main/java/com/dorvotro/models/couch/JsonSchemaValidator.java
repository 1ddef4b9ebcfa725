/*
 * Validates Couchbase document property maps against JSON schemas stored as raw Android resources,
 * picking the schema from the document's "type" property. validate runs a fixed chain of checks
 * and returns the first failing Result: empty document, missing type, missing or unparsable
 * schema, empty Jackson tree, then schema validation inside a Rhino context. Schemas are loaded
 * from resources on first use and cached per instance. Lookups that fail are not cached, so they
 * are retried on every call.
 */
package com.dorvotro.models.couch;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jackson.JsonLoader;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.load.Dereferencing;
import com.github.fge.jsonschema.core.load.configuration.LoadingConfiguration;
import com.github.fge.jsonschema.core.load.configuration.LoadingConfigurationBuilder;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;
import com.github.fge.jsonschema.main.JsonSchemaFactoryBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class JsonSchemaValidator {

    private static final String JSON_SCHEMA_FILENAME_SUFFIX = "_schema";

    /**
     * Shared static mapper, used only to turn document maps into JsonNode trees.
     */
    private static final ObjectMapper JSON_NODE_MAPPER = new ObjectMapper();
    /**
     * Null sentinel returned by every schema lookup path when no usable schema exists.
     */
    private static final JsonSchema NULL_SCHEMA = null;

    private final Context mContext;
    /**
     * Maps resource names to parsed schemas. Only successfully parsed schemas are stored. Access
     * goes through the synchronized getSchemaFromCacheOrDisk.
     */
    private final Map<String, JsonSchema> mSchemaCache = new HashMap<String, JsonSchema>();

    public JsonSchemaValidator(Context context) {
        mContext = context;
    }

    private Context context() {
        return mContext;
    }

    /**
     * Each early return names why the document was rejected. Only SUCCESS means the document
     * passed.
     */
    public Result validate(Map<String, Object> doc) {
        if (doc == null || doc.isEmpty()) {
            return Result.BAD_DOCUMENT;
        }

        final String schemaFilename = getSchemaFilenameFromDocProps(doc);
        if (StringUtils.isEmpty(schemaFilename)) { return Result.NO_TYPE; }

        final JsonSchema schema = getSchemaFromCacheOrDisk(schemaFilename);
        if (schema == NULL_SCHEMA) { return Result.NO_SCHEMA; }

        final JsonNode node = JSON_NODE_MAPPER.valueToTree(doc);
        // A map that converts to an empty tree is rejected here before any schema work.
        if (node == null || node.size() == 0) { return Result.JSON_MAPPING_FAILED; }
        // Context.enter is paired with Context.exit in the finally block, so the Rhino context is
        // exited even when validation throws.
        try {
            // run Rhino in interpreted mode, with the bytecode compiler disabled
            org.mozilla.javascript.Context.enter().setOptimizationLevel(-1);
            ProcessingReport report = schema.validate(node);
            // A missing report is treated the same as a failed one.
            if (report == null || !report.isSuccess()) {
                return Result.VALIDATION_FAILED;
            }
            return Result.SUCCESS;
        } catch (ProcessingException e) {
            e.printStackTrace();
            return Result.VALIDATION_FAILED;
        }
        finally {
            org.mozilla.javascript.Context.exit();
        }
    }
    /**
     * Result of one validate call. Each constant carries the message that newLogMessage prefixes
     * to the rejected document.
     */
    public enum Result {
        SUCCESS("Everything's gravy!"),
        BAD_DOCUMENT("Document rejected because it is null or empty!"),
        NO_TYPE("Document rejected because it has no type!"),
        NO_SCHEMA("Document rejected because we have no schema for the type!"),
        JSON_MAPPING_FAILED("Document rejected because JSON mapping failed!"),
        VALIDATION_FAILED("Document rejected because validation failed!");

        private final String mMessage;

        Result(String message) {
            mMessage = message;
        }

        public String getMessage() {
            return mMessage;
        }

        /**
         * The message, a newline, then the map's toString form, for logging a rejection.
         */
        public String newLogMessage(Map<String, Object> doc) {
            return getMessage() + "\n" + doc.toString();
        }

        public boolean isSuccess() {
            return this == SUCCESS;
        }

        public boolean isFailure() {
            return !isSuccess();
        }
    }

    /**
     * For example, type "article" maps to the raw resource name "article_schema".
     */
    private static String getSchemaFilenameFromType(String type) {
        return type + JSON_SCHEMA_FILENAME_SUFFIX;
    }

    private static String getSchemaFilenameFromDocProps(Map<String, Object> props) {
        // A missing or non-string type gives an empty name, which validate turns into NO_TYPE.
        final String type = CouchDocumentUtils.getStringOrEmpty(props, "type");
        return StringUtils.isEmpty(type) ? "" : getSchemaFilenameFromType(type);
    }

    /**
     * Synchronized so concurrent validations do not read or fill the shared HashMap at the same
     * time. A cache miss reads and parses the resource while holding the lock.
     */
    private synchronized JsonSchema getSchemaFromCacheOrDisk(String schemaFilename) {
        final JsonSchema schemaFromMemoryCache = getSchemaFromMemoryCache(schemaFilename);
        //noinspection ObjectEquality
        if (schemaFromMemoryCache != NULL_SCHEMA) { return schemaFromMemoryCache; }

        final String schemaStringFromDisk = getSchemaStringFromDisk(schemaFilename);
        final JsonSchema schemaFromDisk = getSchemaFromString(schemaStringFromDisk);
        //noinspection ObjectEquality
        if (schemaFromDisk != NULL_SCHEMA) {
            mSchemaCache.put(schemaFilename, schemaFromDisk);
            return schemaFromDisk;
        } else {
            return NULL_SCHEMA;
        }
    }

    /**
     * Builds a fresh factory with inline dereferencing on each parse. Empty input, I/O errors and
     * processing errors all yield NULL_SCHEMA.
     */
    private static JsonSchema getSchemaFromString(String schemaString) {
        if (StringUtils.isEmpty(schemaString)) { return NULL_SCHEMA; }

        try {
            final LoadingConfigurationBuilder loadingCfgBuilder = LoadingConfiguration.newBuilder()
                    .dereferencing(Dereferencing.INLINE);

            final JsonSchemaFactoryBuilder factoryBuilder = JsonSchemaFactory.newBuilder()
                    .setLoadingConfiguration(loadingCfgBuilder.freeze());

            final JsonSchema schema = factoryBuilder.freeze().getJsonSchema(JsonLoader.fromString(schemaString));
            if (schema == null) { return NULL_SCHEMA; }
            return schema;
        } catch (IOException e) {
            e.printStackTrace();
            return NULL_SCHEMA;
        } catch (ProcessingException e) {
            e.printStackTrace();
            return NULL_SCHEMA;
        }
    }

    private JsonSchema getSchemaFromMemoryCache(String schemaFilename) {
        final JsonSchema schemaFromCache = mSchemaCache.get(schemaFilename);
        return schemaFromCache != null ? schemaFromCache : NULL_SCHEMA;
    }

    /**
     * Android's getIdentifier returns 0 when no raw resource of that name exists in the package.
     */
    private int getResourceIdFromString(String resourceName) {
        return context().getResources().getIdentifier(
                resourceName, "raw", context().getPackageName()
        );
    }

    /**
     * Reads the whole raw resource as UTF-8 in 1024-char chunks. Any failure or missing resource
     * returns an empty string, which getSchemaFromString maps to NULL_SCHEMA.
     */
    private String getSchemaStringFromDisk(String schemaFilename) {
        final String EMPTY_STRING = "";
        final int resourceId = getResourceIdFromString(schemaFilename);
        if (!isValidResourceId(resourceId)) { return EMPTY_STRING; }

        final InputStream is = context().getResources().openRawResource(resourceId);
        final Writer writer = new StringWriter();
        final char[] buffer = new char[1024];
        try {
            final Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8")
            );
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            final String schemaString = writer.toString();
            return StringUtils.isEmpty(schemaString) ? EMPTY_STRING : schemaString;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return EMPTY_STRING;
        } catch (IOException e) {
            e.printStackTrace();
            return EMPTY_STRING;
        } finally {
            // The resource stream is closed on every path after it opens. A close error is only
            // printed.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean isValidResourceId(int resourceId) {
        return resourceId != 0;
    }

}
