/*
 * Supplies Jersey with the JAXB contexts it uses for JSON. CertificateModel uses a prebuilt
 * context, and every other type gets a fresh context built with the plain mapped notation.
 */
package md.cts.moldsign.clientcardmanager.server.services;

import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.json.JSONJAXBContext;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import md.cts.moldsign.transferobjects.models.CertificateModel;

@Provider
public class JAXBContextResolver implements ContextResolver<JAXBContext> {

    private JAXBContext context;
    private JSONConfiguration standardConfig =
        JSONConfiguration.mapped().build();

    private Class[] types = { CertificateModel.class };

    public JAXBContextResolver() throws Exception {
        JSONConfiguration config =
            JSONConfiguration.mapped()
                .arrays("certificateModel").build();
        // The arrays setting makes certificateModel serialize as a JSON array even when only one
        // certificate is present.
        this.context =
            new JSONJAXBContext(config, types);
    }

    @Override
    public JAXBContext getContext(Class<?> objectType) {
        if (objectType.equals(CertificateModel.class)) {
            return context;
        } else {
            try {
                // A new context is built on every call for a non-certificate type; nothing is
                // cached.
                return new JSONJAXBContext(standardConfig, new Class[] {objectType});
            } catch (JAXBException ex) {
                // Returning null tells JAX-RS that this resolver has no context for the type.
                return null;
            }
        }

    }

}
