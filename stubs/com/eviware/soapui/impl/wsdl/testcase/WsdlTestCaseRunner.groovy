/*
 * Stand-in for the SoapUI host: the runner that Groovy Script steps get as testRunner.
 */
package com.eviware.soapui.impl.wsdl.testcase

class WsdlTestCaseRunner {
    def testCase
    /** The run's context: testCase, the given properties and any variable a script sets. */
    def context
    private int nextStep

    /** Building a runner runs nothing. */
    WsdlTestCaseRunner(testCase, properties) {
        this.testCase = testCase
        this.context = new Expando([testCase: testCase] + (properties ?: [:]))
    }

    /** Runs the test case's steps in order, going on from the step that gotoStepByName names. */
    def run() {
        nextStep = 0
        while (nextStep < testCase.testSteps.size()) {
            testCase.testSteps[nextStep++].run(this)
        }
    }

    /** Makes the named step the next one run. */
    def gotoStepByName(name) {
        def step = testCase.getTestStepByName(name)
        if (step == null) {
            throw new IllegalArgumentException("No test step named '${name}'")
        }
        nextStep = testCase.testSteps.indexOf(step)
    }

    /** Runs one step and returns its result. */
    def runTestStepByName(name) {
        testCase.getTestStepByName(name).run(this)
    }
}
