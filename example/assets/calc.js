// The example app's built-in demo script (key "calc").
function add(a, b) {
    console.log(`add(${a}, ${b})`);
    return a + b;
}
