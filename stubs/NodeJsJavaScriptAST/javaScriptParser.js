// Transpiles one JavaScript file for the effective-usage analysis (JavaScriptAstLoader):
//   node javaScriptParser.js <dir>/<name>.js
// writes <dir>/<name>_transpiled.js, ES5 CommonJS code that Rhino parses, and
// <dir>/<name>_transpiled.map, a JSON array of {generatedLine, originalLine} pairs (1-based).
// A file that does not parse exits with 1 and the syntax error on stderr.
// Babel 7 and source-map 0.6 come from node_modules beside this script or from the global
// node_modules of the running node (npm install -g @babel/core@7 @babel/preset-env@7 source-map@0.6).
'use strict';
const fs = require('fs');
const path = require('path');

module.paths.push(path.join(path.dirname(process.execPath), '..', 'lib', 'node_modules'));
const babel = require('@babel/core');
const presetEnv = require('@babel/preset-env');
const SourceMapConsumer = require('source-map').SourceMapConsumer;

const input = process.argv[2];
if (!input) {
    console.error('usage: node javaScriptParser.js <file.js>');
    process.exit(2);
}
const parsed = path.parse(path.resolve(input));
const base = path.join(parsed.dir, parsed.name);

let result;
try {
    result = babel.transformSync(fs.readFileSync(input, 'utf8'), {
        filename: input,
        babelrc: false,
        configFile: false,
        sourceType: 'unambiguous',
        sourceMaps: true,
        presets: [[presetEnv, {targets: {ie: '11'}, modules: 'commonjs'}]]
    });
} catch (e) {
    console.error(input + ': ' + e.message);
    process.exit(1);
}

const mappings = [];
new SourceMapConsumer(result.map).eachMapping(m => {
    mappings.push({generatedLine: m.generatedLine, originalLine: m.originalLine});
});
fs.writeFileSync(base + '_transpiled.js', result.code);
fs.writeFileSync(base + '_transpiled.map', JSON.stringify(mappings));
