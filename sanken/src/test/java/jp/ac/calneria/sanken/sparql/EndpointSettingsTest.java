/*
 * Checks EndpointSettings on its own, without any server: the namespaces and repository parts it
 * derives from an endpoint URL, a round trip of two settings through the XML writer and reader,
 * the conversion between result type names and codes, and the changed flag that setters raise only
 * when a value really changes.
 */
package jp.ac.calneria.sanken.sparql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class EndpointSettingsTest {

    @Test
    public void defaultsFromTheEndpointUrl() {
        // For .../repositories/endpoint/places/ the namespace base is the URL up to endpoint,
        // followed by class, instance and resource under it, and the repository is the last path
        // part with its trailing slash.
        EndpointSettings es = new EndpointSettings("http://host:10035/repositories/endpoint/places/");
        assertArrayEquals(new String[]{"http://host:10035/repositories/endpoint", "http://host:10035/repositories/endpoint/class",
                "http://host:10035/repositories/endpoint/instance", "http://host:10035/repositories/endpoint/resource"},
                es.getNamespaceList());
        assertEquals("http://host:10035/repositories", es.getRepositoryURL());
        assertEquals("places/", es.getRepository());
        EndpointSettings plain = new EndpointSettings("http://host/sparql");
        // With a single path part the first namespace is the bare host and no repository is found.
        assertEquals("http://host", plain.getNamespaces().split(",")[0]);
        assertNull(plain.getRepository());
    }

    @Test
    public void savedAndLoadedAsXml() {
        // One setting uses custom query parameters and the other is editable with credentials and
        // an encoding, so the XML must keep fields of both kinds.
        EndpointSettings first = new EndpointSettings("http://host/sparql");
        first.setUseCustomParam(true);
        first.setQueryKey("query");
        first.setOption("type=xml");
        first.setResultType(EndpointSettings.RESULT_TYPE_XML);
        first.setTarget(false);
        EndpointSettings second = new EndpointSettings("http://host:10035/endpoint/repo");
        second.setEditable(true);
        second.setUser("editor");
        second.setPass("secret");
        second.setEncoding("EUC-JP");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written to memory and read back; the array keeps its order.
        EndpointSettings.outputXML(out, new EndpointSettings[]{first, second});
        EndpointSettings[] loaded = EndpointSettings.inputXML(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(2, loaded.length);
        assertEquals("http://host/sparql", loaded[0].getEndpoint());
        assertTrue(loaded[0].isUseCustomParam());
        assertEquals("query", loaded[0].getQueryKey());
        assertEquals("type=xml", loaded[0].getOption());
        assertEquals(EndpointSettings.RESULT_TYPE_XML, loaded[0].getResultType());
        assertFalse(loaded[0].isTarget());
        // Namespaces derived from the URL survive the round trip unchanged.
        assertEquals(first.getNamespaces(), loaded[0].getNamespaces());
        assertTrue(loaded[1].isEditable());
        assertEquals("editor", loaded[1].getUser());
        assertEquals("secret", loaded[1].getPass());
        assertEquals("EUC-JP", loaded[1].getEncoding());
        assertEquals("repo", loaded[1].getRepository());
        assertEquals("http://host:10035", loaded[1].getRepositoryURL());
    }

    @Test
    public void resultTypeNames() {
        assertArrayEquals(new String[]{"XML/RDF", "JSON", "SPARQL Syntax Expressions", "TSV"},
                EndpointSettings.getResultDataTypeList());
        for (String name : EndpointSettings.getResultDataTypeList()) {
            // Converting a name to its code and back gives the same name.
            assertEquals(name, EndpointSettings.getResultDataType(EndpointSettings.getResultDataType(name)));
        }
        assertEquals(Integer.valueOf(EndpointSettings.RESULT_TYPE_TSV), EndpointSettings.getResultDataType("TSV"));
        // Unknown names and codes give null rather than a default.
        assertNull(EndpointSettings.getResultDataType("CSV"));
        assertNull(EndpointSettings.getResultDataType(Integer.valueOf(9)));
    }

    @Test
    public void changeTracking() {
        EndpointSettings es = new EndpointSettings("http://host/sparql");
        // Setting the endpoint to its current value, the result type, editable false and a first
        // user all leave the flag down, as the assertion below expects; replacing the user raises
        // it.
        es.setEndpoint("http://host/sparql");
        es.setResultType(EndpointSettings.RESULT_TYPE_JSON);
        es.setEditable(false);
        es.setUser("first");
        assertFalse(es.isChanged());
        es.setUser("second");
        assertTrue(es.isChanged());
        // resetChanged lowers the flag, and a later change raises it again, here to the endpoint.
        es.resetChanged();
        assertFalse(es.isChanged());
        es.setEndpoint("http://other/sparql");
        assertTrue(es.isChanged());
    }
}
