/*
 * Drives AllegroEditor through add, contains, edit and delete, and checks that the boolean results
 * say whether the repository changed. Two editors on one repository name are expected to see each
 * other's triples, and an editor on another name is not. An editor stored in the field editor is
 * closed by the @After method, and editors made inside a test are closed in its finally block.
 */
package jp.ac.calneria.sanken.sparql.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

import jp.ac.calneria.sanken.sparql.EndpointSettings;
import jp.ac.calneria.sanken.sparql.JenaSparqlAccessor;

import org.junit.After;
import org.junit.Test;

/**
 * AllegroEditor against the stand-in of the AllegroGraph client in stubs/.
 */
public class AllegroEditorTest {

    static final String SERVER = "http://localhost:10035";
    static final RDFNode TOKYO = ResourceFactory.createResource("http://sanken.example/resource/Tokyo");
    static final RDFNode JAPAN = ResourceFactory.createResource("http://sanken.example/resource/Japan");
    static final RDFNode COUNTRY = ResourceFactory.createProperty("http://sanken.example/property/country");
    static final RDFNode LABEL = ResourceFactory.createProperty("http://www.w3.org/2000/01/rdf-schema#label");

    AllegroEditor editor;

    @After
    public void close() {
        // editor stays null when a test never assigns it or when the constructor threw.
        if (editor != null) {
            editor.close();
        }
    }

    static JenaSparqlAccessor accessor(String endpoint) {
        return new JenaSparqlAccessor(new EndpointSettings(endpoint));
    }

    @Test
    public void addEditDeleteAndContains() throws Exception {
        editor = new AllegroEditor(accessor(SERVER + "/endpoint/places"), "user", "pass");
        Literal tokyo = ResourceFactory.createPlainLiteral("Tokyo");
        Literal kyoto = ResourceFactory.createPlainLiteral("Kyoto");
        assertTrue(editor.add(TOKYO, COUNTRY, JAPAN));
        assertTrue(editor.add(TOKYO, LABEL, "Tokyo"));
        // Adding a triple that is already present must return false, whether the object is a node
        // or a string.
        assertFalse(editor.add(TOKYO, COUNTRY, JAPAN));
        assertFalse(editor.add(TOKYO, LABEL, "Tokyo"));
        assertTrue(editor.contains(TOKYO, LABEL, tokyo));
        // Subject and object swapped give a different triple, so nothing matches.
        assertFalse(editor.contains(tokyo, LABEL, TOKYO));

        assertTrue(editor.edit(TOKYO, LABEL, tokyo, TOKYO, LABEL, kyoto));
        assertFalse(editor.contains(TOKYO, LABEL, tokyo));
        assertTrue(editor.contains(TOKYO, LABEL, kyoto));
        assertFalse(editor.edit(TOKYO, LABEL, tokyo, TOKYO, LABEL, kyoto));

        assertTrue(editor.delete(TOKYO, LABEL, kyoto));
        // Deleting a triple that is absent reports false.
        assertFalse(editor.delete(TOKYO, LABEL, kyoto));
        assertFalse(editor.contains(TOKYO, LABEL, kyoto));
        assertEquals(SERVER + "/endpoint/places", editor.getAccessor().getSetting().getEndpoint());
        // after close the editor opens its model again
        editor.close();
        // The test expects contains to work after close and the country triple to have survived
        // it.
        assertTrue(editor.contains(TOKYO, COUNTRY, JAPAN));
    }

    @Test
    public void anotherEditorOnTheSameRepositorySeesTheTriples() throws Exception {
        editor = new AllegroEditor(accessor(SERVER + "/endpoint/shared"), "user", "pass");
        assertTrue(editor.add(JAPAN, LABEL, "日本"));
        editor.close();
        AllegroEditor same = new AllegroEditor(accessor("http://localhost:8890/sparql"), SERVER, "shared", "user", "pass");
        AllegroEditor other = new AllegroEditor(accessor("http://localhost:8890/sparql"), SERVER, "other", "user", "pass");
        try {
            assertTrue(same.contains(JAPAN, LABEL, ResourceFactory.createPlainLiteral("日本")));
            assertFalse(other.contains(JAPAN, LABEL, ResourceFactory.createPlainLiteral("日本")));
            // each editor keeps one model, and closing one editor leaves the other's open
            Model model = other.getModel();
            same.close();
            assertTrue(other.add(JAPAN, LABEL, "Japan"));
            // Closing same must not replace or close the model that other holds.
            assertSame(model, other.getModel());
        } finally {
            same.close();
            other.close();
        }
    }

    @Test
    public void refusesAnEndpointThatIsNoAllegroGraphEndpoint() {
        try {
            // The plain /sparql URL has no /endpoint/ path, and the test expects the constructor
            // to throw with exactly the message checked below.
            new AllegroEditor(accessor("http://localhost:8890/sparql"), "user", "pass");
            fail("accepted");
        } catch (Exception e) {
            assertEquals("AllegroGraphサーバではありません", e.getMessage());
        }
    }
}
