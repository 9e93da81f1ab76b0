/*
 * Stand-in for the SoapUI host: the result of a REST request step, which requests its endpoint
 * on this machine (http://localhost or a file: URL), following redirects.
 */
package com.eviware.soapui.impl.wsdl.teststeps

class RestRequestStepResult {
    /** The connection that answered; its getURL() is the URL the answer came from. */
    def response
    def responseContent

    RestRequestStepResult(String endpoint) {
        def url = new URL(endpoint)
        if (!(url.protocol == "file" || url.host in ["localhost", "127.0.0.1"])) {
            throw new IllegalArgumentException("Endpoints on this machine only: ${endpoint}")
        }
        response = url.openConnection()
        responseContent = response.inputStream.getText("UTF-8")
    }
}
