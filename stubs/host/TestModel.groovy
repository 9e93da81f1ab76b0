/*
 * Stand-in for the SoapUI host: the project, test suite, test case, test steps and log that
 * ImportConfig and the example start use.
 */
package host

import com.eviware.soapui.impl.wsdl.teststeps.RestRequestStepResult

class PropertyHolder {
    def name
    def values = [:]

    def getPropertyValue(propertyName) {
        values[propertyName]
    }

    def setPropertyValue(propertyName, value) {
        values[propertyName] = value
    }
}

class Project extends PropertyHolder {
    /** The project's file; null when it has none. */
    def file
}

class TestSuite {
    def project
}

class TestCase {
    def testSuite
    List testSteps = []

    def getTestStepByName(stepName) {
        testSteps.find { it.name == stepName }
    }
}

/** A properties step: holds properties, running it does nothing. */
class PropertiesStep extends PropertyHolder {
    def run(runner) {
        null
    }
}

/** Runs its script with testRunner, context and log bound. */
class GroovyScriptStep {
    def name
    def script

    def run(runner) {
        def binding = new Binding(testRunner: runner, context: runner.context, log: new Log())
        new GroovyShell(getClass().classLoader, binding).evaluate(script)
    }
}

/** Requests its endpoint when run. */
class RestRequestStep {
    def name
    def endpoint

    def run(runner) {
        new RestRequestStepResult(endpoint)
    }
}

class Log {
    def info(message) {
        println("INFO: ${message}")
    }
}
