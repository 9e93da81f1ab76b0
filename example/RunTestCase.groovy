/*
 * Example start: does the SoapUI host's part. It builds a project and a test case whose Groovy
 * Script steps call ImportConfig, and runs it through the stand-in runner in stubs/.
 *
 *   RunTestCase <workbook> <sheet> <smoke> <email>    the data loop over one sheet
 *   RunTestCase <mailboxes store URL> <personal mail box URL> <subject>
 *                                                     prints the sessionId and messageId
 */
package example

import com.eviware.soapui.impl.wsdl.testcase.WsdlTestCaseRunner
import host.GroovyScriptStep
import host.Project
import host.PropertiesStep
import host.RestRequestStep
import host.TestCase
import host.TestSuite

class RunTestCase {
    static final String HELPER = "new com.selvator.utils.ImportConfig(testRunner, context, context.configFile, context.sheetPageName, log)"

    /** Script lines that read the pass's Value and InputData's request. */
    static final String READ_PASS = '''
            def value = testRunner.testCase.getTestStepByName("Property–Looper").getPropertyValue("Value")
            def request = testRunner.testCase.getTestStepByName("InputData").getPropertyValue("request")
            '''

    static void main(String[] args) {
        if (args.length == 4) {
            loopRunner(args[0], args[1], args[2], args[3]).run()
        } else if (args.length == 3) {
            def runner = mailRunner(args[0], args[1], args[2])
            // the script runs the two REST steps itself
            runner.runTestStepByName("Session and message id")
            def project = runner.testCase.testSuite.project
            println("sessionId: " + project.getPropertyValue("sessionId"))
            println("messageId: " + project.getPropertyValue("messageId"))
        } else {
            System.err.println("usage: <workbook> <sheet> <smoke> <email> | <mailboxes store URL> <personal mail box URL> <subject>")
            System.exit(2)
        }
    }

    static testCase(Map projectProperties, List testSteps) {
        def project = new Project()
        projectProperties.each { name, value -> project.setPropertyValue(name, value) }
        new TestCase(testSuite: new TestSuite(project: project), testSteps: testSteps)
    }

    static WsdlTestCaseRunner loopRunner(configFile, sheetPageName, smoke, email) {
        def testCase = testCase([smoke: smoke, email: email], [
                new GroovyScriptStep(name: "Import config", script: "${HELPER}.fillProperties()"),
                new GroovyScriptStep(name: "Groovy Script–DataSource",
                        script: "def config = ${HELPER}\nconfig.dataSourceNextValue()\nconfig.fillRequestParams()"),
                new PropertiesStep(name: "InputData"),
                new PropertiesStep(name: "Property–Looper"),
                new GroovyScriptStep(name: "Print pass", script: READ_PASS + 'log.info("Pass ${value}: ${request}")'),
                new GroovyScriptStep(name: "Data loop", script: "${HELPER}.dataLoop()")])
        new WsdlTestCaseRunner(testCase, [configFile: configFile, sheetPageName: sheetPageName])
    }

    static WsdlTestCaseRunner mailRunner(mailboxesStoreUrl, personalMailBoxUrl, subject) {
        def testCase = testCase([:], [
                new RestRequestStep(name: "Get mailboxes store", endpoint: mailboxesStoreUrl),
                new RestRequestStep(name: "Get personal mail box", endpoint: personalMailBoxUrl),
                new GroovyScriptStep(name: "Session and message id",
                        script: "${HELPER}.getSessionAndEmailID(context.subject, 'Subject: ' + context.subject)")])
        new WsdlTestCaseRunner(testCase, [subject: subject])
    }
}
