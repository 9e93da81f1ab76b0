/*
 * Stand-in for the SoapUI host: only the projectPath that ImportConfig reads.
 */
package com.eviware.soapui.support

class GroovyUtils {
    /** The folder of the project's file, or "" when the project has none. */
    def projectPath

    GroovyUtils(context) {
        def file = context.testCase.testSuite.project.file
        projectPath = file ? file.absoluteFile.parent : ""
    }
}
