// Placeholder for wsProxyClient.js, the script NodeThread runs with `node -e`. The original script
// is not available and what it talked to is unknown; this one only reports that it runs and then
// stays alive until its process is ended.
console.log('wsProxyClient running');
setInterval(() => {}, 60 * 60 * 1000);
